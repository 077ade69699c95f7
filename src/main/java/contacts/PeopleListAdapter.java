/*
 * Backs a RecyclerView of people and teams wrapped as PeopleItem, plus optional invite rows and a
 * footer. Callers feed allItems (setAllItems, addItems, removeItems) and pendingItems. rebuildList
 * merges both into displayItems, filters pending items by the search text and sorts when pending
 * items exist. It then appends the invite placeholders and notifies the DataListener and the
 * RecyclerView. Rows are typed by position: the last is the footer, the two placeholder instances
 * are invite rows, and the rest are person rows bound for single or multi selection. Row clicks
 * are reported through ItemListener, which can block or veto selection.
 */
package contacts;

import app.util.StringUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.common.MeetUiUtil;
import app.image.UserNames;
import app.meet.client.FeatureConfig;
import app.model.ApiObject;
import app.model.User;
import app.model.UserTeam;

import theme.ThemeColors;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeopleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "da.l";

    private String openFrom;
    /**
     * Applies only to pending items, and only at the next rebuildList; setting it does not redraw.
     */
    private String searchText;

    /**
     * Primary items: replaced by setAllItems and appended to by addItems. Changes show only after
     * rebuildList.
     */
    private List<PeopleItem> allItems;
    /**
     * Replaced wholesale by rebuildList. The RecyclerView reads positions from this list, plus one
     * extra position for the footer.
     */
    private List<PeopleItem> displayItems;

    /**
     * A value of 1 selects multi-select with checkboxes. Any other value uses the single-selection
     * path, where only 0 records the tapped item as selectedItem.
     */
    private int selectionMode = -1;

    /**
     * Compared with equals, so the row with the same user or group id is ticked, not only the same
     * instance.
     */
    private PeopleItem selectedItem;

    private List<PeopleItem> pendingItems;
    private ItemListener listener;
    private Context context;

    /**
     * Placeholder rows that wrap nothing, told apart from real items by reference in
     * getItemViewType and onBindViewHolder.
     */
    PeopleItem inviteClientItem = new PeopleItem();
    PeopleItem inviteInternalItem = new PeopleItem();

    private boolean showInviteClient = false;
    private boolean showInviteInternal = false;

    /**
     * While true, rebuildList trims trailing teams and omits the invite rows, and the footer shows
     * its progress bar.
     */
    private boolean loadingMore;
    private boolean showFooterProgress;

    private DataListener dataListener;
    private boolean searchEnabled = false;

    public PeopleListAdapter(Context context, DataListener dataListener) {
        this.displayItems = new ArrayList<>();
        this.pendingItems = new ArrayList<>();
        this.allItems = new ArrayList<>();
        this.searchText = "";
        this.context = context;
        this.showFooterProgress = false;
        this.dataListener = dataListener;
    }

    /**
     * Sorts case-insensitively by getName with name caching on, so each sort key is built at most
     * once during the sort; caching is then turned off again. While loading more, the run of
     * UserTeam items at the end of the sorted list is dropped, and because removeAll matches by
     * id, any equal team elsewhere goes too. Example: users Ann and Cy with teams Bo and Zed sort
     * to Ann, Bo, Cy, Zed. Only Zed trails, so the result is Ann, Bo, Cy.
     */
    private void sortWithTeams(List<PeopleItem> result) {
        Log.d(TAG, "sortWithTeams start");
        for (PeopleItem pi : result) {
            pi.setNameCached(true);
        }
        Collections.sort(result, (a, b) -> sortAlpha(a, b));
        if (this.loadingMore) {
            List<PeopleItem> teams = new ArrayList();
            for (int i = result.size() - 1; i >= 0; --i) {
                if (!(result.get(i).getItem() instanceof UserTeam)) break;
                teams.add((PeopleItem) result.get(i));
            }
            result.removeAll(teams);
        }
        for (PeopleItem pi : result) {
            pi.setNameCached(false);
        }
        Log.d(TAG, "sortWithTeams end");
    }

    private static int sortAlpha(PeopleItem c1, PeopleItem c2) {
        return c1.getName().compareToIgnoreCase(c2.getName());
    }

    /**
     * Same comparison as sortAlpha; used on allItems in addItems.
     */
    private static int sortAlphaWithoutGroup(PeopleItem c1, PeopleItem c2) {
        return c1.getName().compareToIgnoreCase(c2.getName());
    }

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setShowInviteClient(boolean showInviteClient) {
        this.showInviteClient = showInviteClient;
    }

    public void setShowInviteInternal(boolean showInviteInternal) {
        this.showInviteInternal = showInviteInternal;
    }

    public void setOpenFrom(String openFrom) {
        this.openFrom = openFrom;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setAllItems(List<PeopleItem> items) {
        allItems.clear();
        allItems.addAll(items);
    }

    public void setListener(ItemListener itemListener) {
        this.listener = itemListener;
    }

    public void setSearchEnabled(boolean enabled) {
        this.searchEnabled = enabled;
    }

    public void setSelectedItem(PeopleItem l) {
        this.selectedItem = l;
    }

    /**
     * Copies the list and rebuilds at once, unlike setAllItems.
     */
    public void setPendingItems(List<PeopleItem> pendingItems) {
        this.pendingItems.clear();
        this.pendingItems.addAll(pendingItems);
        rebuildList();
    }

    /**
     * Redraws only the footer row, which is always the last position.
     */
    public void setShowFooterProgress(boolean show) {
        this.showFooterProgress = show;
        notifyItemChanged(getItemCount() - 1);
    }

    public void setLoadingMore(boolean isLoadMore) {
        Log.d(TAG, "showLoadMore isLoadMore = {}", isLoadMore);
        // Rebuilds only on an actual change, because this flag alters team trimming and the invite
        // rows.
        if (this.loadingMore != isLoadMore) {
            this.loadingMore = isLoadMore;
            rebuildList();
        }
    }

    public void refresh() {
        rebuildList();
    }

    /**
     * allItems is copied so that merging pending items never alters it.
     */
    public void rebuildList() {
        Log.d(TAG, "updateDataChange");
        List<PeopleItem> newList = new ArrayList<>();
        List<PeopleItem> allLocalItems = new ArrayList<>(allItems);
        if (!pendingItems.isEmpty()) {
            // With search off or empty text every pending item is merged. Otherwise only pending
            // items whose name contains the text, as tested by StringUtils.contains, are merged.
            if (!isSearchEnabled() || TextUtils.isEmpty(searchText)) {
                allLocalItems.addAll(pendingItems);
            } else {
                for (PeopleItem item : pendingItems) {
                    if (StringUtils.contains(item.getName(), searchText)) {
                        allLocalItems.add(item);
                    }
                }
            }
            // Sorting happens only when pending items exist; otherwise allItems keeps the order
            // addItems left it in.
            sortWithTeams(allLocalItems);
        }

        if (!allLocalItems.isEmpty()) {
            newList.addAll(allLocalItems);
        }

        displayItems = newList;

        // Invite rows go after all people, and only when there is at least one item and no page is
        // loading.
        if (showInviteClient && !loadingMore && !newList.isEmpty()) {
            displayItems.add(inviteClientItem);
        }
        if (showInviteInternal && !loadingMore && !newList.isEmpty()) {
            displayItems.add(inviteInternalItem);
        }

        if (dataListener != null) {
            // The listener receives displayItems itself, including any invite placeholders.
            dataListener.onItemsChanged(displayItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer, but returns 0 for an empty list, so an empty list shows no
        // footer. Example: 3 items give 4 positions, with the footer at position 3.
        return displayItems.size() != 0 ? displayItems.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The codes match onCreateViewHolder: 4 is the footer, 8 an invite row and 2 a person. The
        // footer check comes first because its position lies past the end of displayItems.
        if (position == getItemCount() - 1) {
            return 4;
        } else if (displayItems.get(position) == inviteClientItem || displayItems.get(position) == inviteInternalItem) {
            return 8;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) holder;
            // The progress bar follows loadingMore, and the empty space follows showFooterProgress
            // independently.
            loadMoreViewHolder.progressBar.setVisibility(this.loadingMore ? View.VISIBLE : View.GONE);
            loadMoreViewHolder.emptySpace.setVisibility(showFooterProgress ? View.VISIBLE : View.GONE);
        } else if (holder instanceof InviteViewHolder) {
            final PeopleItem item = displayItems.get(position);
            // A reference comparison decides which invite row this is.
            if (item == inviteClientItem) {
                InviteViewHolder inviteViewHolder = (InviteViewHolder) holder;
                inviteViewHolder.titleView.setText(R.string.Menu_Invite_Client);
                inviteViewHolder.iconView.setImageResource(R.drawable.ic_contacts_invite_client);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onInviteClientClick();
                        }
                    }
                });
            } else if (item == inviteInternalItem) {
                InviteViewHolder inviteViewHolder = (InviteViewHolder) holder;
                inviteViewHolder.titleView.setText(R.string.Menu_Invite_Internal_User);
                inviteViewHolder.iconView.setImageResource(R.drawable.ic_contacts_invite_internal);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onInviteInternalClick();
                        }
                    }
                });
            }

        } else {
            final PeopleViewHolder vh = (PeopleViewHolder) holder;
            final PeopleItem item = displayItems.get(position);
            // Disabled rows are drawn at 30% opacity, and their taps are ignored below.
            if (item.isEnabled()) {
                vh.avatarView.setAlpha(1f);
                vh.nameView.setAlpha(1f);
                vh.subtitleView.setAlpha(1f);
            } else {
                vh.avatarView.setAlpha(0.3f);
                vh.nameView.setAlpha(0.3f);
                vh.subtitleView.setAlpha(0.3f);
            }

            boolean isCheckMode = (selectionMode == 1);
            vh.checkBox.setVisibility(isCheckMode ? View.VISIBLE : View.GONE);
            if (isCheckMode) { // multi-select mode
                vh.checkBox.setChecked(item.isSelected());
                // Only items that are both selected and enabled are highlighted. Each branch sets
                // a colour because holders are reused.
                if (item.isSelected() && item.isEnabled()) {
                    vh.rootView.setBackgroundColor(ThemeColors.getColor(vh.rootView, R.attr.colorSurfaceVariant));
                } else {
                    vh.rootView.setBackgroundColor(ThemeColors.getColor(vh.rootView, R.attr.colorSurface));
                }
                vh.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!item.isEnabled()) return;
                        // When canSelect returns false the tap is ignored entirely.
                        if (listener != null && !listener.canSelect(item)) {
                            return;
                        }
                        // check toggle listener before toggle
                        if (!item.isSelected() && listener != null && listener.onBeforeToggle(item, !item.isSelected())) {
                            // Reached only when selecting and onBeforeToggle returned true, which
                            // vetoes the change; deselecting never consults it.
                            return;
                        }
                        // The item is toggled first, then the row is redrawn. The new state goes
                        // to onItemSelected and then onSelectionChanged.
                        item.setSelected(!item.isSelected());
                        notifyItemChanged(vh.getBindingAdapterPosition());
                        if (listener != null) {
                            listener.onItemSelected(item, item.isSelected());
                        }
                        if (listener != null) {
                            listener.onSelectionChanged(item, item.isSelected());
                        }
                    }
                });
            } else { // single selection mode
                // Example: selectedItem wraps user id u1, so a different PeopleItem wrapping u1 is
                // also shown ticked.
                boolean isSelected = selectedItem != null && selectedItem.equals(item);
                vh.tickIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                if (isSelected && item.isEnabled()) {
                    vh.rootView.setBackgroundColor(ThemeColors.getColor(vh.rootView, R.attr.colorPrimary));
                    // An alpha of 26 out of 255 is about 10% of the primary colour.
                    vh.rootView.getBackground().setAlpha(26);
                } else {
                    vh.rootView.setBackgroundColor(ThemeColors.getColor(vh.rootView, R.attr.colorSurface));
                }
                vh.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!item.isEnabled()) return;
                        if (listener != null && !listener.canSelect(item)) {
                            return;
                        }
                        // Only mode 0 stores the tapped item, and no notify follows, so ticks
                        // change on the next rebind. Other modes just forward the tap to
                        // onItemClick.
                        if (selectionMode == 0) {
                            selectedItem = item;
                        }
                        if (listener != null) {
                            listener.onItemClick(item);
                        }
                    }
                });

            }
            // update display name and avatar
            ApiObject apiObject = item.getItem();
            if (apiObject instanceof User) {
                User c = (User) apiObject;
                vh.nameView.setText(UserNames.getPlainContactName(c));
                vh.externalIndicator.setVisibility(MeetUiUtil.isPresenting(c) ? View.VISIBLE : View.GONE);
                boolean isPresenceEnable = FeatureConfig.isUserPresenceEnabled();
                boolean isOOO = FeatureConfig.isShowOOOOnly();
                // Presence is drawn on the avatar only when the feature is on, the OOO-only mode
                // is off and the user is not a customer user.
                CoverLoader.showUserAvatarFor(vh.avatarView, c, isPresenceEnable && !isOOO && !c.isCustomerUser());
                vh.subtitleView.setText(MeetUiUtil.getDisplayId(c));
            } else if (apiObject instanceof UserTeam) {
                UserTeam t = (UserTeam) apiObject;
                vh.nameView.setText(t.getGroupName());
                // Group type 20 picks a different plural resource. The member count serves both as
                // the plural quantity and as the format argument.
                vh.subtitleView.setText(context.getResources().getQuantityString(t.getGroupType() == 20 ? R.plurals.group_members_x : R.plurals.x_Members, t.getMembersCount(), t.getMembersCount()));
                vh.externalIndicator.setVisibility(MeetUiUtil.isTypeEnabled(t) ? View.VISIBLE : View.GONE);
                CoverLoader.showClientCover(vh.avatarView, t);
            }
            // Reset on every bind because holders are recycled; the layout may lack this icon.
            if (vh.statusPendingIcon != null) {
                vh.statusPendingIcon.setVisibility(View.GONE);
            }
            vh.subtitleView.setVisibility(View.VISIBLE);
            vh.checkBox.setEnabled(item.isEnabled());
            // Runs last, so the DataListener can override anything set above.
            if (dataListener != null) {
                dataListener.onBindItem(vh, item);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 4) {
            View view = LayoutInflater.from(context).inflate(R.layout.mep_contacts_load_more, parent, false);
            return new LoadMoreViewHolder(view);
        } else if (viewType == 8) {
            View view = LayoutInflater.from(context).inflate(R.layout.mep_contacts_invite, parent, false);
            return new InviteViewHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.mep_people_list_item, parent, false);
        return new PeopleViewHolder(view, dataListener);
    }

    /**
     * Inserts into displayItems only, not allItems, so the next rebuildList drops the item. Both
     * branches put it at index 0.
     */
    public void addItemAtTop(PeopleItem item) {
        if (displayItems.size() >= 1) {
            displayItems.add(0, item);
        } else {
            displayItems.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends without removing duplicates. When sort is true, all of allItems is re-sorted by name
     * before the rebuild.
     */
    public void addItems(List<PeopleItem> list, boolean sort) {
        allItems.addAll(list);
        if (sort) {
            Collections.sort(allItems, (a, b) -> sortAlphaWithoutGroup(a, b));
        }
        rebuildList();
    }

    /**
     * Neither clear method rebuilds or notifies, so the display keeps its rows until rebuildList
     * or refresh runs.
     */
    public void clearItems() {
        if (allItems != null) {
            this.allItems.clear();
        }
    }

    public void clearPendingItems() {
        pendingItems.clear();
    }

    /**
     * Removal goes through equals, which matches a placeholder only against itself, so real items
     * are kept.
     */
    public List<PeopleItem> getContactItems() {
        List<PeopleItem> result = new ArrayList<>();
        result.addAll(displayItems);
        result.remove(inviteClientItem);
        result.remove(inviteInternalItem);
        return result;
    }

    /**
     * Returns the live list, so changes made by the caller affect the next rebuild.
     */
    public List<PeopleItem> getPendingItems() {
        return pendingItems;
    }

    public boolean isListEmpty() {
        // A null or empty display list counts as empty.
        if (displayItems == null || displayItems.isEmpty()) {
            return true;
        }
        List<PeopleItem> copy = new ArrayList<>();
        copy.addAll(displayItems);
        copy.remove(inviteClientItem);
        copy.remove(inviteClientItem);
        return copy.isEmpty();
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * Matches by equals, so wrappers with the same user or group id are removed even when they are
     * other instances. Pending items are untouched.
     */
    public void removeItems(List<PeopleItem> removedContacts) {
        allItems.removeAll(removedContacts);
        rebuildList();
    }

    /**
     * Callbacks for row taps. onBeforeToggle returns true to block a selection, and canSelect
     * returns false to ignore a tap.
     */
    public interface ItemListener {
        boolean onBeforeToggle(Object item, boolean isSelected);

        void onItemSelected(PeopleItem item, boolean isSelected);

        void onItemClick(PeopleItem item);

        void onInviteClientClick();

        void onInviteInternalClick();

        boolean canSelect(PeopleItem item);

        void onSelectionChanged(Object item, boolean isSelected);
    }

    class PeopleViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout rootView;
        TextView nameView;
        ImageView externalIndicator;
        TextView subtitleView;
        MXCoverView avatarView;
        CheckBox checkBox;
        ImageView statusPendingIcon;
        ViewStub extraStub;
        AppCompatImageView tickIcon;
        final DataListener itemListener;

        public PeopleViewHolder(View view, DataListener itemListener) {
            super(view);
            this.itemListener = itemListener;
            rootView = view.findViewById(R.id.rootview);
            externalIndicator = view.findViewById(R.id.external_indicator);
            nameView = view.findViewById(R.id.tv_title);
            subtitleView = view.findViewById(R.id.tv_subtitle);
            avatarView = view.findViewById(R.id.user_avatar);
            checkBox = view.findViewById(R.id.checkbox);
            statusPendingIcon = view.findViewById(R.id.iv_status_pending);
            extraStub = view.findViewById(R.id.extra);
            tickIcon = itemView.findViewById(R.id.iv_tick);
        }
    }

    class InviteViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView iconView;

        public InviteViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_title);
            iconView = view.findViewById(R.id.iv_icon);
        }
    }

    class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private View emptySpace;

        public LoadMoreViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.load_more_progress);
            emptySpace = view.findViewById(R.id.empty_space);
        }
    }

    /**
     * onItemsChanged fires after every rebuildList with the full display list. onBindItem fires at
     * the end of each person-row bind.
     */
    public interface DataListener {

        void onItemsChanged(List<PeopleItem> items);

        void onBindItem(PeopleViewHolder vh, PeopleItem item);
    }
}
