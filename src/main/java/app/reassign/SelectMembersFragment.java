/*
 * Shows a board's members in a searchable list and lets the user pick one or several of them,
 * starting from members passed in as already invited. onCreate unwraps the board and the invited
 * members from the arguments and configures a MembersPresenterImpl. onViewCreated builds the
 * toolbar, the added-members layout and the list, then attaches the view so the presenter starts
 * loading. Loaded lists go into MemberAdapter, which keeps the full list and a copy filtered by
 * the search query, and each scroll stop asks the presenter for the presence of the visible rows.
 * Taps change selectedMembers; the action item posts the selection as contacts on the event hub
 * and closes the activity.
 */
package app.reassign;

import app.mvp.MxPresenterFragment;

import app.common.MeetUiUtil;
import app.feed.model.ContactInfo;
import app.events2.Payload;
import app.image.ImePadding;
import app.image.UserNames;
import app.invite.ContactListContract;
import app.meet.client.FeatureConfig;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.User;

import parcel.ParcelUtils;

import bus.EventHub;

import theme.ThemeColors;

import com.belrazo.mepsdk.widget.CoverLoader;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectMembersFragment extends MxPresenterFragment<MembersPresenter> implements MembersView,
        View.OnClickListener,
        ContactListContract {

    public static final String logTag = "m";
    private RecyclerView recyclerView;
    private Board binderObject;
    protected MemberAdapter adapter;
    protected TextView emptyTitle;
    protected MXNoDataView noDataView;
    /**
     * Current selection, seeded from the invited members in onCreate. Rows are matched with
     * contains, so matching follows BoardUserGroup equality.
     */
    protected List<BoardUserGroup> selectedMembers = new ArrayList<>();
    protected MenuItem actionMenuItem;
    protected MenuItem searchMenuItem;
    protected Toolbar toolbar;

    private MXAddMemberLayout addMemberLayout;
    /**
     * Search state read by MemberAdapter.applyFilter; onSearchModeChanged resets the query
     * whenever search mode toggles.
     */
    private boolean isSearching = false;
    private String searchQuery = "";

    /**
     * Sends the rows now on screen to the presenter for a presence query, or hides the floating
     * view when there is nothing to query.
     */
    private void queryVisiblePresence() {
        if (adapter == null || recyclerView == null) {
            return;
        }
        // Both stay -1 when the layout manager is not linear or no row is visible.
        int firstVisibleItemPosition = -1;
        int lastVisibleItemPosition = -1;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        final List<BoardUserGroup> members = adapter.getMembers();

        if (firstVisibleItemPosition < 0) {
            firstVisibleItemPosition = 0;
        }
        // Turns the inclusive last position into subList's exclusive end: rows 3 to 7 visible
        // gives subList(3, 8). A -1 from an empty list becomes 0 and fails the check below; so
        // does a non-linear layout, which leaves 0 after the increment.
        lastVisibleItemPosition += 1;

        if (lastVisibleItemPosition > 0 && lastVisibleItemPosition <= members.size()) {
            Log.d(logTag, "queryPresence firstPos = {} lastPos = {}", firstVisibleItemPosition,
                    lastVisibleItemPosition);
            // subList returns a view over the adapter's filtered list, not a copy.
            List<BoardUserGroup> visibleItems = members.subList(firstVisibleItemPosition, lastVisibleItemPosition);
            if (presenter != null) {
                presenter.queryPresence(visibleItems);
            }
        } else {
            hideFloatingView();
        }
    }

    /**
     * Does nothing before the menu exists; otherwise the item is enabled only while the selection
     * differs from the invited members.
     */
    private void updateActionMenu() {
        if (actionMenuItem != null) {
            actionMenuItem.setEnabled(hasSelectionChanged());
        }
    }

    // 1: single selection, 2: multiple selection, any other value: no selection
    protected int getSelectionMode() {
        // Multiple selection by default; subclasses override this to change how rows are marked
        // and how taps act.
        return 2;
    }

    private void applyFilter() {
        adapter.applyFilter();
    }

    /**
     * Holds the unfiltered member list and the filtered list behind the rows; every adapter
     * position indexes into filteredMembers.
     */
    class MemberAdapter extends RecyclerView.Adapter<MemberViewHolder> {

        private List<BoardUserGroup> allMembers = new ArrayList<>();

        private List<BoardUserGroup> filteredMembers = new ArrayList<>();

        @Override
        public int getItemCount() {
            return filteredMembers.size();
        }

        /**
         * Returns the live filtered list, not a copy; queryVisiblePresence takes ranges of it.
         */
        public List<BoardUserGroup> getMembers() {
            return filteredMembers;
        }

        @Override
        public void onBindViewHolder(@NonNull MemberViewHolder holder, int pos) {
            BoardUserGroup avatarMember = filteredMembers.get(pos);

            holder.titleView.setText(UserNames.getContactNameInBinder(avatarMember, binderObject));

            holder.subtitleView.setVisibility(View.VISIBLE);
            // Members with an object id or an id get a subtitle and possibly a presence-aware
            // avatar. Members with neither get no subtitle and a plain avatar.
            if (!TextUtils.isEmpty(avatarMember.getObjectId()) || !TextUtils.isEmpty(avatarMember.getId())) {
                boolean showPresence = FeatureConfig.isUserPresenceEnabled();
                boolean showOOOOnly = FeatureConfig.isShowOOOOnly();
                // In an alternate-type folder, customer users show a fixed drawable instead of
                // their avatar.
                if (binderObject.isFolderTypeAlt() && avatarMember.isCustomerUser()) {
                    CoverLoader.showResourceIcons(holder.avatarView, new int[] { R.drawable.ic_ai_assistant });
                } else {
                    // Presence is drawn only when the feature is on, isShowOOOOnly is off and the
                    // member is not a customer user.
                    CoverLoader.showUserAvatarFor(holder.avatarView, avatarMember,
                            showPresence && !showOOOOnly && !avatarMember.isCustomerUser());
                }
            } else {
                holder.subtitleView.setVisibility(View.GONE);
                CoverLoader.showUserAvatarFor(holder.avatarView, avatarMember, false);
            }

            // Runs after the visibility branch, so a hidden subtitle still receives text.
            holder.subtitleView.setText(MeetUiUtil.getDisplayId(avatarMember));
            holder.externalIndicator.setVisibility(MeetUiUtil.isPresenting(avatarMember) ? View.VISIBLE : View.GONE);
            holder.pendingIcon.setVisibility(View.GONE);

            // Mode 1 marks a selected row with a tick, mode 2 with a checked box, and any other
            // mode hides both.
            int mode = getSelectionMode();
            switch (mode) {
                case 1:
                    holder.checkBox.setVisibility(View.GONE);
                    holder.tickIcon
                            .setVisibility(selectedMembers.contains(avatarMember) ? View.VISIBLE : View.GONE);
                    break;
                case 2:
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(selectedMembers.contains(avatarMember));
                    break;
                default:
                    holder.checkBox.setVisibility(View.GONE);
                    holder.tickIcon.setVisibility(View.GONE);
                    break;
            }

            // Selected rows get the theme's surface-variant background; 0 clears it on recycled
            // holders that were selected before.
            if (selectedMembers.contains(avatarMember)) {
                holder.itemView.setBackgroundColor(
                        ThemeColors.resolveColor(holder.itemView, R.attr.colorSurfaceVariant));
            } else {
                holder.itemView.setBackgroundColor(0);
            }
            // The row's tag carries the member so onItemClicked can recover it from the clicked
            // view.
            holder.itemView.setTag(avatarMember);
            holder.itemView.setOnClickListener(view -> onItemClicked(view));
        }

        @NonNull
        @Override
        public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.mep_people_list_item, parent,
                    false);
            return new MemberViewHolder(v);
        }

        /**
         * Keeps the caller's list as allMembers without copying it and refilters at once.
         */
        public void setMembers(List<BoardUserGroup> members) {
            allMembers = members;
            applyFilter();
        }

        private void applyFilter() {
            // Three cases: not searching shows every member; searching with text keeps only
            // matches; searching with an empty query hides the list and the empty view and leaves
            // filteredMembers unchanged.
            if (isSearching) {
                if (!TextUtils.isEmpty(searchQuery)) {
                    filteredMembers.clear();
                    for (BoardUserGroup binderMember : allMembers) {
                        // A member matches when its contact name, display email, email or phone
                        // number contains the query, compared in lower case: the query "ANN"
                        // matches the name "Joanna".
                        if (UserNames.getContactName(binderMember).toLowerCase()
                                .contains(searchQuery.toLowerCase())
                                || (!TextUtils.isEmpty(binderMember.getDisplayEmail()) && binderMember.getDisplayEmail()
                                        .toLowerCase().contains(searchQuery.toLowerCase()))
                                || (!TextUtils.isEmpty(binderMember.getEmail()) && binderMember.getEmail()
                                        .toLowerCase().contains(searchQuery.toLowerCase()))
                                || (!TextUtils.isEmpty(binderMember.getPhoneNumber())
                                        && binderMember.getPhoneNumber().toLowerCase()
                                                .contains(searchQuery.toLowerCase()))) {
                            filteredMembers.add(binderMember);
                        }
                    }
                    updateEmptyView();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    if (noDataView != null) {
                        noDataView.setVisibility(View.GONE);
                    }

                }
            } else {
                filteredMembers.clear();
                filteredMembers.addAll(allMembers);
                updateEmptyView();
            }
            // Rebinds every row after any filter change, the empty-query case included.
            notifyDataSetChanged();
        }

        private void onItemClicked(View view) {
            BoardUserGroup member = (BoardUserGroup) view.getTag();
            toggleSelection(member);
        }
    }

    /**
     * Shows the no-data view and hides the list when the adapter has no rows; while the adapter
     * does not exist yet, the list is shown.
     */
    protected void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSectionChanged(String section) {

    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        return null;
    }

    /**
     * Rebuilds the invited list from the arguments on each call, so hasSelectionChanged compares
     * against the original invitation.
     */
    private List<BoardUserGroup> getInvitedMembers() {
        List<BoardUserGroup> invitedUsers = new ArrayList<>();
        List<UserObjectVO> users = null;
        // getArguments must be non-null here; when the key is absent the result is an empty list.
        if (getArguments().containsKey("extra_invited_members")) {
            users = (List<UserObjectVO>) ParcelUtils
                    .unwrap(getArguments().getParcelable("extra_invited_members"));
        }
        if (users != null && !users.isEmpty()) {
            Iterator<UserObjectVO> it = new ArrayList<>(users).iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                if (obj instanceof UserObjectVO) {
                    User uo = ((UserObjectVO) obj).toUserObject();
                    // Entries with neither an object id nor an id become whatever
                    // createEmptyMember supplies, and are skipped when it returns null, as it does
                    // in this class.
                    if (TextUtils.isEmpty(uo.getObjectId()) && TextUtils.isEmpty(uo.getId())) {
                        BoardUserGroup member = createEmptyMember();
                        if (member != null) {
                            invitedUsers.add(member);
                        }
                    } else {
                        // Other entries become bare members carrying only the two ids, so
                        // selection matching relies on how BoardUserGroup compares such objects.
                        BoardUserGroup member = new BoardUserGroup();
                        member.setObjectId(uo.getObjectId());
                        member.setId(uo.getId());
                        invitedUsers.add(member);
                    }
                }
                // Removes each entry from a copy of the unwrapped list as it is consumed.
                it.remove();
            }
        }
        return invitedUsers;
    }

    /**
     * Hook for subclasses to supply a member for invited users without ids; returning null drops
     * them.
     */
    protected BoardUserGroup createEmptyMember() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the argument does not unwrap to a BinderObjectVO, binderObject stays null and the
        // presenter's attachView skips the fetch.
        Object data = ParcelUtils
                .unwrap(getArguments().getParcelable("BinderObjectVO"));
        if (data instanceof BinderObjectVO) {
            binderObject = ((BinderObjectVO) data).toBinderObject();
        }
        selectedMembers.clear();
        List<BoardUserGroup> invitedMembers = getInvitedMembers();
        // The selection starts equal to the invited members, so the action item starts disabled.
        selectedMembers.addAll(invitedMembers);

        presenter = new MembersPresenterImpl();
        if (getArguments() != null) {
            // Bots are excluded unless the argument says otherwise.
            presenter.setExcludeBots(getArguments().getBoolean("arg_contacts_exclude_bots", true));
        }
        presenter.setData(binderObject);
        // These settings reach the presenter before attachView runs in onViewCreated, so the first
        // load already uses them.
        presenter.setShowPresence(isShowPresence());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_channels, menu);

        searchMenuItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // The search field is shown expanded, with its magnifier icon hidden and its plate
        // background removed.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        ImageView icon = searchView.findViewById(R.id.search_mag_icon);
        icon.setVisibility(View.GONE);
        icon.setImageDrawable(null);

        View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (plate != null) {
            plate.setBackground(null);
        }

        searchView.setQueryHint(getString(R.string.Name_or_email));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke stores the query and refilters; a submit is consumed with no
                // further action.
                searchQuery = query;
                applyFilter();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });

        searchMenuItem.setChecked(true);

        // Expanding or collapsing the search item toggles search mode and clears the query.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                onSearchModeChanged(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                onSearchModeChanged(false);
                return true;
            }
        });

        actionMenuItem = menu.findItem(R.id.menu_item_action);
        // The menu can be built after updateActionMenu ran in onViewCreated, so the enabled state
        // is set here as well.
        actionMenuItem.setEnabled(hasSelectionChanged());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_members, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Nothing happens while the selection equals the invited set. Otherwise each selected
        // member becomes a ContactInfo, the list is posted with code 208, and the activity closes.
        if (id == R.id.menu_item_action) {
            if (hasSelectionChanged()) {
                List<ContactInfo> selectedMembers = new ArrayList<>();
                if (this.selectedMembers != null && !this.selectedMembers.isEmpty()) {
                    for (BoardUserGroup member : this.selectedMembers) {
                        ContactInfo contact = ContactInfo.createFromUserObject(member);
                        selectedMembers.add(contact);
                    }
                }
                Payload payload = new Payload(selectedMembers, 208);
                EventHub.getDefault().post(payload);
                getActivity().finish();
            }
        } else if (id == android.R.id.home) {
            if (getActivity() != null) {
                // Up navigation goes through the back-press dispatcher.
                getActivity().getOnBackPressedDispatcher().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Entering search with the query reset hides the list until text is typed; leaving search
     * shows the full list again.
     */
    protected void onSearchModeChanged(boolean on) {
        isSearching = on;
        searchQuery = "";
        showSearchView(on);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padBottomForIme(rootView);

        // Subclasses that return false from shouldInflateToolbar get no toolbar, and no options
        // menu either, because setHasOptionsMenu is called only here.
        if (shouldInflateToolbar()) {
            ViewStub toolbarStub = view.findViewById(R.id.toolbar_stub);
            toolbarStub.setLayoutResource(R.layout.partial_select_members_app_bar);
            View appBar = toolbarStub.inflate();

            toolbar = view.findViewById(R.id.toolbar);

            androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
            if (activity != null) {
                activity.setSupportActionBar(toolbar);
                androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    setHasOptionsMenu(true);
                }
            }
            ImePadding.padTopForIme(appBar);
        }

        addMemberLayout = view.findViewById(R.id.rv_added_members);
        addMemberLayout.setOnContactsListener(() -> onContactsClicked());
        // In multiple-selection mode the added-members layout reports removals back to this
        // fragment and starts filled with the invited members, marked selected.
        if (getSelectionMode() == 2) {
            addMemberLayout.setContactListController(this);
            if (selectedMembers != null && !selectedMembers.isEmpty()) {
                for (BoardUserGroup member : selectedMembers) {
                    ContactInfo<User> contact = ContactInfo
                            .createFromUserObject(member);
                    contact.setSelected(true);
                    addMemberLayout.addContact(contact);
                }
            }
        }

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts empty and fills when the presenter calls setListItems.
        adapter = new SelectMembersFragment.MemberAdapter();
        recyclerView.setAdapter(adapter);

        noDataView = view.findViewById(R.id.no_data_view);
        emptyTitle = view.findViewById(R.id.tv_empty_title);

        updateActionMenu();

        // Presence is queried each time scrolling comes to rest, for the rows then on screen.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryVisiblePresence();
                }
            }
        });


        // Attached last, because load results call setListItems, which needs adapter and
        // recyclerView.
        presenter.attachView(this);
    }

    private static void onContactsClicked() {
    }

    @Override
    public void setListItems(List<BoardUserGroup> members) {
        // Removes the entry for which isMyself2 holds, unless allowBots permits it. The removal
        // works in place on the presenter's list before that list becomes the adapter's.
        if (members != null) {
            Iterator<BoardUserGroup> it = members.iterator();
            while (it.hasNext()) {
                BoardUserGroup member = it.next();
                if (member.isMyself2() && !allowBots()) {
                    it.remove();
                }
            }
        }
        adapter.setMembers(members);
        // Posted so the presence query runs after the list has been laid out and visible positions
        // are known.
        recyclerView.post(() -> onListUpdated());
    }

    private void onListUpdated() {
        queryVisiblePresence();
    }

    @Override
    public void refreshList() {
        // Redraws rows without refiltering, for changes made to the same member objects.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected boolean isShowPresence() {
        return false;
    }

    protected boolean allowBots() {
        return true;
    }

    protected boolean shouldInflateToolbar() {
        return true;
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView externalIndicator;
        MXCoverView avatarView;
        ImageView pendingIcon;
        ImageView tickIcon;
        CheckBox checkBox;

        public MemberViewHolder(View view) {
            super(view);
            externalIndicator = view.findViewById(R.id.external_indicator);
            titleView = view.findViewById(R.id.tv_title);
            subtitleView = view.findViewById(R.id.tv_subtitle);
            avatarView = view.findViewById(R.id.user_avatar);
            pendingIcon = view.findViewById(R.id.iv_status_pending);
            tickIcon = view.findViewById(R.id.iv_tick);
            checkBox = view.findViewById(R.id.checkbox);
        }
    }

    /**
     * When false, single-selection mode cannot clear its only choice: tapping the selected row
     * just selects it again.
     */
    protected boolean allowDeselect() {
        return false;
    }

    /**
     * Reports a change when the counts differ or any selected member is absent from the invited
     * set: invited A,B with selection B,A is unchanged, while A alone or A,C is changed.
     */
    protected boolean hasSelectionChanged() {
        List<BoardUserGroup> invitedMembers = getInvitedMembers();
        if (invitedMembers.size() != selectedMembers.size()) {
            return true;
        }

        for (BoardUserGroup member : selectedMembers) {
            if (!invitedMembers.contains(member)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onQueryChanged(String query) {

    }

    protected void toggleSelection(BoardUserGroup member) {
        int mode = getSelectionMode();
        switch (mode) {
            case 1:
                if (selectedMembers.contains(member) && allowDeselect()) {
                    selectedMembers.remove(member);
                } else {
                    selectedMembers.clear();
                    selectedMembers.add(member);
                }
                adapter.notifyDataSetChanged();
                updateActionMenu();
                break;
            case 2:
                // Mode 2 flips membership and passes the contact, flagged with its new selected
                // state, to the added-members layout.
                ContactInfo<User> contact = ContactInfo
                        .createFromUserObject(member);
                if (selectedMembers.contains(member)) {
                    selectedMembers.remove(member);
                    contact.setSelected(false);
                } else {
                    selectedMembers.add(member);
                    contact.setSelected(true);
                }
                addMemberLayout.addContact(contact);
                adapter.notifyDataSetChanged();
                updateActionMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSearchVisibilityChanged(boolean visible) {
    }

    public void showSearchView(boolean show) {
        Log.i(logTag, "showSearchView show={}", show);
        // Refilters for the new search state; skipped while the fragment has no activity.
        if (getActivity() == null) {
            return;
        }
        applyFilter();
    }

    @Override
    public void onContactRemoved(ContactInfo contact) {
        // A removal from the added-members layout drops the matching member, then refreshes the
        // rows and the action item.
        selectedMembers.remove(contact.getItem());
        adapter.notifyDataSetChanged();
        updateActionMenu();
    }

    @Override
    public void setOnContactClickListener(ContactListContract.OnContactClickListener listener) {

    }

    @Override
    public void onClick(View v) {

    }
}
