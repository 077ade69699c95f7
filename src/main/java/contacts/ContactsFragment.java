/*
 * Shows a contact list of users, teams and client groups in a RecyclerView, driven by a presenter
 * that fetches data and calls back through the TeamBrowseView methods. supportContactType is a bit
 * mask that decides what reload fetches. Teams and client groups are cached in allItems and
 * filtered locally into the adapter's pending items. Users arrive in full lists or in pages.
 * Search mode debounces keyword changes through a Handler, loads the next page when scrolling
 * settles on the last row, and queries presence for the visible users after list updates and when
 * scrolling stops. The filter screen's result replaces the mask and forces a reload. onCreate
 * builds the presenter, onCreateViewLazy binds views, attaches the presenter and makes the first
 * reload, onDestroyView destroys it and removes the flag callbacks, and onDestroy detaches and
 * drops it.
 */
package contacts;

import app.common.AppInfo;
import app.common.AppMode;
import app.core2.ApplicationDelegate;
import app.meet.client.FeatureConfig;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.model.EntityBase;
import app.model.GroupObject;
import app.model.SimpleEntity;
import app.model.User;
import app.model.UserRelation;
import app.model.UserTeam;
import app.binder.PresenceInteractor;
import app.binder.SessionManager;
import app.collab.MepCoreManager;
import app.collab.UserDirectory;
import app.image.InputValidator;
import app.mvp.MxFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Observable;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;
import app.config.FeatureFlags;
import theme.ThemeColors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ContactsFragment extends MxFragment implements PeopleListAdapter.ItemListener, TeamBrowseView, View.OnClickListener, PeopleListAdapter.DataListener {

    private static final String TAG = "ContactsFragment";
    /**
     * Request code passed to startFragmentForResult when the filter screen opens; onActivityResult
     * checks the same value 100 as a literal.
     */
    private static final int POS_FILTER = 100;
    /**
     * Message code for the debounced search; onSearchKeywordChanged removes and re-sends it, and
     * handler runs searchByKeyword when it fires.
     */
    private static final int MSG_HANDLER_SEARCH = 200;
    /**
     * Time in milliseconds of the last reload that actually ran. 0 means the next reload skips the
     * 5 second throttle; showSearchView(false) and applyFilterAndReload reset it for that reason.
     */
    private long lastReloadTime = 0l;


    protected RecyclerView recyclerView;
    public PeopleListAdapter adapter;

    /**
     * Created in onCreate, attached in onCreateViewLazy and set to null in onDestroy, so methods
     * that may run outside that window check it for null first.
     */
    protected TeamDetailsView presenter;
    private ConstraintLayout filterLayout;
    protected boolean searchMode;
    // bit flags: 1 internal, 2 external, 4 teams, 8 client groups; 15 means all
    protected int supportContactType = 15;
    /**
     * Keyword used by the debounced search, by next-page search loading and to prefill the invite
     * screens. onSearchKeywordChanged stores it only in search mode, and showSearchView(false)
     * clears it.
     */
    private String keyword = "";
    protected Button resetFiltersButton;
    protected View filterContainer;
    protected TextView emailText;
    protected TextView subtitleText;
    private TextView inviteText;
    private TextView filterText;
    private TextView filterCount;
    private TextView resultCount;
    private String openFrom;
    private View searchEmailLayout;
    /**
     * True while the list is dragging or settling; notifyPresenceUpdated skips its refresh then,
     * and the idle callback clears it and queries presence again.
     */
    private boolean scrolling = false;
    private View progressBar;
    protected boolean excludePending = false;
    protected boolean excludeBots = true;

    protected TextView inviteClientView;
    protected TextView inviteInternalView;
    protected TextView emptyTitle;
    protected MXNoDataView noDataView;

    protected View searchEmptyLayout;
    /**
     * Gate for next-page loading when scrolling stops at the last row; setRefreshing writes it,
     * and reload sets it false before fetching.
     */
    private boolean loadMoreEnabled = true;
    /**
     * Filter picked on the filter screen, using the same bit values as supportContactType; 15
     * means no filter. It drives the filter label, the reset button and the empty text, and
     * applyFilterAndReload copies it into supportContactType.
     */
    private int contactFilterType = 15;
    /**
     * Teams and client groups from the last setTeamListItems call. While it is non-empty,
     * loadTeams and loadClientGroups filter it locally instead of asking the presenter to fetch
     * again.
     */
    private List<PeopleItem> allItems = new ArrayList<>();
    /**
     * Set from the filter screen's result; with the external-only mask it narrows fetches and
     * searches to available clients and makes showItem ignore single users.
     */
    private boolean filterAvailableClient = false;
    /**
     * Worked out in onCreate and passed to the filter screen; presence counts as off when only the
     * calendar out-of-office state is shown.
     */
    private boolean presenceEnabled = true;

    /**
     * Refreshes every row when either of two MEPClientInternal observable flags changes. It is
     * registered on both in onCreateViewLazy and removed in onDestroyView.
     */
    private Observable.OnPropertyChangedCallback searchListener;

    {
        searchListener = new Observable.OnPropertyChangedCallback() {

            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                if (sender == MEPClientInternal.getAnotherFlag() || sender == MEPClientInternal.getOfficeHourFlag()) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Switches between the no-data view and the list according to the adapter's item count; the
     * search-empty layout is hidden either way. The reset button appears only for an empty list
     * under a filter other than 15 outside search mode. It also runs from the adapter observer, so
     * the views must already be bound.
     */
    protected void updateEmptyState() {
        if (adapter != null && adapter.getItemCount() == 0) {
            searchEmptyLayout.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            if (contactFilterType != 15 && !searchMode) {
                resetFiltersButton.setVisibility(View.VISIBLE);
            } else {
                resetFiltersButton.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            searchEmptyLayout.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            resetFiltersButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Selection mode handed to the adapter in onCreateViewLazy; this class returns -1.
     */
    public int getAdapterMode() {
        return -1;
    }

    @Override
    public void showFilteredItems(List<? extends User> filteredItems) {
        List<PeopleItem> items = new ArrayList<>();
        if (filteredItems != null && !filteredItems.isEmpty()) {
            for (User user : filteredItems) {
                items.add(PeopleItem.wrap(user));
            }
        }
        if (adapter != null) {
            adapter.removeItems(items);
        }
    }

    @Override
    public void onBindItem(PeopleListAdapter.PeopleViewHolder holder, PeopleItem item) {
    }

    @Override
    public void onItemSelected(PeopleItem item, boolean on) {

    }

    /**
     * True for invite types 1, 25, 26, 27 and 31, read from the arguments through getInviteType.
     */
    protected boolean isSpecialInviteType() {
        int type = getInviteType();
        return type == 1
                || type == 27
                || type == 26
                || type == 25
                || type == 31;
    }

    @Override
    public boolean canSelect(PeopleItem obj) {
        return true;
    }

    protected boolean isOpenFromSocial() {
        return TextUtils.equals(openFrom, "open_from_social");
    }

    @Override
    public void onInviteClientClick() {
        openClientInvite();
    }

    @Override
    public void onInviteInternalClick() {
        openInternalInvite();
    }

    @Override
    public void ensureFloatView() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void hideFloatingView() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError(int err, String msg) {
        UIDeviceHelper.hideSoftKeyboard(getHostActivity());
        progressBar.setVisibility(View.GONE);
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getHostActivity());
        if (err == 3000) {
            alertDialogBuilder.withTitle(R.string.No_internet_connection)
                    .withMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            alertDialogBuilder.withTitle(R.string.Something_went_wrong)
                    .withMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        alertDialogBuilder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, (dialog, which) -> {
                    onRetryClick(dialog, which);
                }).showDialog();
    }

    @Override
    public void setListItems(List<? extends User> data) {
        Log.d(TAG, "setListItems data size = " + (data != null ? data.size() : 0));
        List<PeopleItem> items = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (User user : data) {
                items.add(PeopleItem.wrap(user));
            }
        }
        onListUpdated(items);
        if (adapter != null) {
            adapter.setAllItems(items);
            adapter.refresh();
        }
        updateEmptyState();
        recyclerView.post(this::queryPresenceDeferred);
    }

    private void queryPresenceDeferred() {
        queryPresence();
    }

    @Override
    public void notifyPresenceUpdated(List<? extends User> users) {
        Log.i(TAG, "notifyPresenceUpdated mIsScrolling = " + scrolling);
        if (adapter != null && !scrolling) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showItem(User item) {
        if (supportContactType == 2 && filterAvailableClient) {
            return;
        }
        if ((item.isGuest() && (supportContactType & 1) != 0)
                || (item.isUnknownType() && (supportContactType & 2) != 0)) {
            if (adapter != null) {
                adapter.addItemAtTop(PeopleItem.wrap(item));
            }
        }
    }


    @Override
    public void setTeamListItems(List<UserTeam> teams, List<UserTeam> clientGroups) {
        Log.d(TAG, "setTeamListItems teams size = " + (teams != null ? teams.size() : 0));
        allItems.clear();
        for (UserTeam userTeam : teams) {
            allItems.add(PeopleItem.wrap(userTeam));
        }
        for (UserTeam userTeam : clientGroups) {
            allItems.add(PeopleItem.wrap(userTeam));
        }
        onListUpdated(allItems);
        applyLocalFilter();
    }


    /**
     * Hook called with each wrapped batch before the adapter receives it; empty here.
     */
    public void onListUpdated(List<PeopleItem> items) {
    }

    @Override
    public void showItemsPage(List<? extends User> users, boolean clear) {
        List<PeopleItem> items = new ArrayList<>();
        if (users != null && !users.isEmpty()) {
            for (User user : users) {
                items.add(PeopleItem.wrap(user));
            }
        }
        onListUpdated(items);
        if (adapter != null) {
            adapter.addItems(items, clear);
        }
    }

    @Override
    public void notifyPresenceUpdatedForSearchResult(Collection<PresenceInteractor.PresenceData> data) {
        Log.i(TAG, "mIsSearchModel = {}, notifyPresenceUpdatedForSearchResult = {} ", searchMode, data);
        if (adapter != null) {
            for (PeopleItem peopleItem : adapter.getContactItems()) {
                for (PresenceInteractor.PresenceData presenceData : data) {
                    EntityBase base = (EntityBase) peopleItem.getItem();
                    if (base instanceof User) {
                        if (presenceData.userId.equals(((User) base).getUserId())) {
                            ((User) base).setSortOrder(presenceData.status);
                        }
                    }
                }

            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs both the invite_support_email argument and the enable_invite_email feature flag;
     * without arguments it is false.
     */
    private boolean isEmailInviteSupported() {
        boolean hasArguments = getArguments() != null;
        if (!hasArguments) {
            return false;
        }
        boolean isPlatformSupported = FeatureFlags.getInstance().isEnabled(R.bool.enable_invite_email);
        return (getArguments().getBoolean("invite_support_email", false)) && isPlatformSupported;
    }

    private boolean isPrivateMeetingEnabled() {
        return getArguments() != null && (getArguments().getBoolean("invite_enable_private_meeting", false));
    }

    private boolean isCreateOrEdit() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return false;
        }
        return arguments.getBoolean("is_create_edit", false);
    }

    private boolean isInviteTypeTwentyEight() {
        int type = getInviteType();
        return type == 28;
    }

    private boolean isInviteTypeTwentyFour() {
        boolean result = false;
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("invite_type")) {
            int type = getArguments().getInt("invite_type", 0);
            result = type == 24;
        }
        return result;
    }


    private boolean isInviteTypeTwentyOne() {
        boolean result = false;
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("invite_type")) {
            int type = getArguments().getInt("invite_type", 0);
            result = type == 21;
        }
        return result;
    }

    private boolean isInviteTypeThirtyOrThirtyOne() {
        int type = getInviteType();
        return type == 31 || type == 30;
    }

    /**
     * 0 when there are no arguments or no invite_type key.
     */
    private int getInviteType() {
        int type;
        if (getArguments() == null) {
            type = 0;
        } else {
            type = getArguments().getInt("invite_type", 0);
        }
        return type;
    }

    private boolean isFromDirectConversation() {
        if (getArguments() != null) {
            return getArguments().getBoolean("is_from_direct_conversation", false);
        }
        return false;
    }

    /**
     * True for invite types 5, 7, 22 and 23; isInviteAllowed rejects all of them.
     */
    protected boolean isInviteTypeSeven() {
        int type = getInviteType();
        return type == 7
                || type == 22
                || type == 23
                || type == 5;
    }

    private boolean isInviteUserInContacts() {

        Bundle arguments = getArguments();
        if (arguments == null) {

            return false;
        }
        return arguments.getBoolean("is_show_invite_user_in_contacts_list", false);
    }

    /**
     * Matches a plus sign followed by zero or more digits only: "+15551234" and "+" match, while
     * "15551234" and "+1 555" do not. Empty or null input is false.
     */
    public static boolean isPhoneNumberInput(String input) {
        if (TextUtils.isEmpty(input)) {
            return false;
        }
        String regex = "^[+][0-9]*";
        return Pattern.compile(regex).matcher(input).matches();
    }

    private boolean isInviteAllowed() {
        // Returns true only when none of the listed invite contexts apply. The callers treat true
        // as allowing invite entries.
        return !isInviteTypeTwentyOne()
                && !isInviteTypeSeven()
                && !isInviteTypeTwentyFour()
                && (!isInviteTypeTwentyEight() || isCreateOrEdit())
                && !isOpenFromSocial()
                && !isInviteTypeThirtyOrThirtyOne();
    }

    /**
     * Opens the internal-user invite screen with the current keyword filled in, in its direct or
     * group conversation form. In the group form, invite types 25, 26 and 30 also add the
     * extra_email_off flag.
     */
    private void openInternalInvite() {
        Intent inviteIntent;
        if (isFromDirectConversation()) {
            inviteIntent = SendInvitationActivity.createDirectConversationIntent(getContext(), true, keyword);
        } else {
            inviteIntent = SendInvitationActivity.createGroupConversationIntent(getContext(), true, keyword);
            int inviteType = getInviteType();
            if (inviteType == 25
                    || inviteType == 26
                    || inviteType == 30) {
                inviteIntent.putExtra("extra_email_off", true);
            }
        }
        startActivity(inviteIntent);
    }

    /**
     * Client version of openInternalInvite; the group form adds extra_email_off while a meet
     * session is active instead of checking the invite type.
     */
    private void openClientInvite() {
        Intent inviteIntent;
        if (isFromDirectConversation()) {
            inviteIntent = SendInvitationActivity.createDirectConversationIntent(getContext(), false, keyword);
        } else {
            inviteIntent = SendInvitationActivity.createGroupConversationIntent(getContext(), false, keyword);
            if (MEPClientInternal.isMeetSessionActive()) {
                inviteIntent.putExtra("extra_email_off", true);
            }
        }
        startActivity(inviteIntent);
    }

    @Override
    public boolean onBeforeToggle(Object item, boolean on) {
        return false;
    }


    @Override
    public void onSelectionChanged(Object item, boolean checked) {
    }


    @Override
    public void onItemClick(PeopleItem peopleItem) {
        EntityBase entityBase = (EntityBase) peopleItem.getItem();
        if (entityBase instanceof User) {
            // convert to user relation
            UserDirectory chatManager = MepCoreManager.getInstance().getChatManager();
            UserRelation user = chatManager.findRelation(((User) entityBase).getUserId());
            // open profile page.
            if (user != null) {
                openContactProfile(user);
            } else {
                SimpleEntity entity = MepCoreManager.getInstance().getChatManager().findEntity(((User) entityBase).getUserId());
                if (entity != null) {
                    openContactProfile(entity);
                } else {
                    openContactProfile((User) entityBase);
                }
            }
        } else if (entityBase instanceof UserTeam) {
            UserTeam team = (UserTeam) entityBase;
            // open team profile page.
            if (!team.isLoaded()) {
                openTeamProfile(team);
            }
        }
    }

    /**
     * Same flow as loadTeams: fetch the team list on an empty cache, otherwise refilter the cache.
     * The fetched list holds both kinds, and applyLocalFilter separates them.
     */
    private void loadClientGroups() {
        if (allItems.isEmpty()) {
            Log.d(TAG, "loadClientGroupList from server");
            presenter.fetchTeamList();
        } else {
            Log.d(TAG, "loadClientGroupList set local");
            applyLocalFilter();
        }
    }

    private void loadTeams() {
        if (allItems.isEmpty()) {
            Log.d(TAG, "loadTeamList from server");
            presenter.fetchTeamList();
        } else {
            Log.d(TAG, "loadTeamList set local");
            applyLocalFilter();
        }
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
        loadMoreEnabled = isRefreshing;
        if (adapter != null) {
            adapter.setLoadingMore(isRefreshing);
        }

        if (!TextUtils.equals(openFrom, "open_from_social")) {
            updateEmptyState();
        }
    }

    /**
     * Collects the users in the visible adapter range and asks the presenter for their presence.
     * It does nothing while the adapter is null or the list is not shown, for example while the
     * progress bar hides it.
     */
    private void queryPresence() {
        if (adapter == null || recyclerView == null || !recyclerView.isShown()) {
            Log.d(TAG, "queryPresence mRecyclerView.isShown() = {}", recyclerView != null && recyclerView.isShown());
            return;
        }
        LinearLayoutManager layoutManager = null;
        int firstPos = -1;
        int lastPos = -1;
        RecyclerView.LayoutManager recyclerViewLayoutManager = recyclerView.getLayoutManager();
        if (recyclerViewLayoutManager instanceof LinearLayoutManager) {
            layoutManager = (LinearLayoutManager) recyclerViewLayoutManager;
            firstPos = layoutManager.findFirstVisibleItemPosition();
            lastPos = layoutManager.findLastVisibleItemPosition();
        }
        List<PeopleItem> showingItems = adapter.getContactItems();
        // A negative first position (no item laid out) becomes 0. A negative last position, or a
        // first one past the contacts (only invite rows and the footer shown), aborts the query.
        firstPos = firstPos < 0 ? 0 : firstPos;
        if (lastPos < 0 || firstPos > showingItems.size()) {
            return;
        }
        Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);
        List<User> visibleUserList = new ArrayList<>();
        // lastPos is inclusive, so the subList end is one past it, capped at the list size. Only
        // User entries are queried; teams and groups carry no presence.
        for (PeopleItem peopleItem : showingItems.subList(firstPos, Math.min(lastPos + 1, showingItems.size()))) {
            EntityBase entityBase = (EntityBase) peopleItem.getItem();
            if (entityBase instanceof User) {
                visibleUserList.add((User) entityBase);
            }
        }
        if (presenter != null) {
            presenter.loadPresence(visibleUserList);
        }
    }

    /**
     * The empty text is chosen from the new visibility before searchMode changes. The list,
     * no-data view and reset button stay hidden until results or a reload show them again, and the
     * filter bar is hidden while searching. Leaving search clears the keyword and resets the
     * throttle so the full list reloads at once.
     */
    public void showSearchView(boolean visible) {
        Log.i(TAG, "showSearchView show={}", visible);
        if (getHostActivity() == null) {
            return;
        }
        updateEmptyView(visible);
        searchMode = visible;
        if (adapter != null) {
            adapter.setSearchEnabled(visible);
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (resetFiltersButton != null) {
            resetFiltersButton.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        setFilterVisibleInternal(!visible);
        if (presenter != null) {
            presenter.setSearchMode(visible);
        }
        if (!visible) {
            lastReloadTime = 0l;
            keyword = "";
            reload();
        }
    }

    /**
     * Ignores calls that come less than 5000 ms after the last accepted one. Example: accepted at
     * 10000, a call at 13000 returns, and one at 15000 runs and stores 15000. Before fetching it
     * turns off load-more, empties both adapter lists and scrolls to the top.
     */
    public void reload() {
        if (presenter == null) {
            Log.w(TAG, "reload: presenter not initialized!");
            return;
        }
        long time = System.currentTimeMillis();
        if (lastReloadTime == 0 || (time - lastReloadTime) >= 5 * 1000) {
            lastReloadTime = time;
        } else {
            return;
        }

        setRefreshing(false);
        if (adapter != null) {
            adapter.clearPendingItems();
            adapter.clearItems();
        }
        recyclerView.scrollToPosition(0);
        Log.d(TAG, "reload mSupportContactType = {}", supportContactType);
        // With mask 15, loadTeams alone covers client groups too, since applyLocalFilter checks
        // both bits on the same cached list.
        if (supportContactType == 15) {
            loadTeams();
            presenter.fetchContacts(ContactScope.ALL, excludePending, excludeBots);

        } else {
            // Teams and client groups come from allItems through applyLocalFilter. When allItems
            // is empty, the presenter fetches the team list.
            if ((supportContactType & 4) != 0) {
                loadTeams();
            }
            if ((supportContactType & 8) != 0) {
                loadClientGroups();
            }

            // Masks with neither bit 1 nor bit 2, such as 4 or 8, fetch no users and show only the
            // cached teams or groups.
            if ((supportContactType & 1) != 0 && (supportContactType & 2) == 0) {
                //only internal
                presenter.fetchContacts(ContactScope.INTERNAL, excludePending, excludeBots);
            } else if ((supportContactType & 1) == 0 && (supportContactType & 2) != 0) {
                //external only
                presenter.fetchRelationContacts(excludePending, excludeBots, filterAvailableClient);
            } else if ((supportContactType & 1) != 0 && (supportContactType & 2) != 0) {
                //all
                presenter.fetchContacts(ContactScope.ALL, excludePending, excludeBots);
            }

        }
    }

    /**
     * Picks the empty-state texts in this order: searching, opened from social, a filter other
     * than 15, then the default. In the default case && binds tighter than ||, so the board and
     * build checks form one clause, and the limited-role check without an account email is the
     * other. When neither holds, title and info are blanked.
     */
    public void updateEmptyView(boolean searching) {
        if (searching) {
            noDataView.setTitle(ApplicationDelegate.getString2(R.string.No_Matches_Found));
            noDataView.setInfo(ApplicationDelegate.getString2(R.string.There_are_no_users_with_the_name_email_or_phone_number_you_ve_entered));
        } else if (TextUtils.equals(openFrom, "open_from_social")) {
            noDataView.setTitle(ApplicationDelegate.getString2(R.string.No_Clients_Added_Yet));
            noDataView.setInfo(ApplicationDelegate.getString2(R.string.You_can_optionally_connect_via_social_when_inviting_a_new_client));
        } else if (contactFilterType != 15) {
            noDataView.setTitle(ApplicationDelegate.getString2(R.string.No_Matches_Found));
            noDataView.setInfo(ApplicationDelegate.getString2(R.string.Change_your_filters_settings_to_see_more_contacts));
        }
        else {
            noDataView.setTitle(ApplicationDelegate.getString2(R.string.Add_Contacts));
            GroupObject orgConfig = MepCoreManager.getInstance().getUserManager().getOrgConfig();
            boolean shouldShowEmptyPageWhenNoUsers = !orgConfig.isUserCreationDisabled() &&
                    SessionManager.getInstance().getPermissions().isUserRoleLimited() && TextUtils.isEmpty(MepCoreManager.getInstance().getUserManager().getAccountInfo().email);
            if (!orgConfig.isUserCreationDisabled() && MepCoreManager.getInstance().getBoardManager().isBoardEnabled()
                    && !AppMode.isTestBuild() && MepCoreManager.getInstance().getBoardManager().isBoardFormEnabled() || shouldShowEmptyPageWhenNoUsers) {
                noDataView.setInfo(ApplicationDelegate.getString2(R.string.Click_to_invite_people_to_join));
            } else {
                noDataView.setTitle("");
                noDataView.setInfo("");
            }
        }
    }

    /**
     * Retry from the error dialog repeats the keyword search.
     */
    private void onRetryClick(DialogInterface dialog, int which) {
        searchByKeyword();
    }

    /**
     * Delivers the debounced search. Each keyword change drops any pending MSG_HANDLER_SEARCH and
     * posts a new one 800 ms ahead, so the search runs only after 800 ms without typing. The
     * no-argument Handler binds to the looper of the thread that builds the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HANDLER_SEARCH:
                    searchByKeyword();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Picks teams and client groups out of allItems by mask and group type; client groups also
     * need the org's CB proxy setting. The two group types differ, so an item is added at most
     * once. The result replaces the adapter's pending items.
     */
    private void applyLocalFilter() {
        List<PeopleItem> data = new ArrayList<>();
        for (PeopleItem peopleItem : allItems) {
            EntityBase base = (EntityBase) peopleItem.getItem();
            // group type 10 is a team
            if ((supportContactType & 4) != 0 && base instanceof UserTeam) {
                if (((UserTeam) base).getGroupType() == 10) {
                    data.add(peopleItem);
                }
            }
            // group type 20 is a client group
            if (MepCoreManager.getInstance().getUserManager().getOrgConfig().isCbProxyEnabled()
                    && (supportContactType & 8) != 0 && base instanceof UserTeam) {
                if (((UserTeam) base).getGroupType() == 20) {
                    data.add(peopleItem);
                }
            }
        }

        if (adapter != null) {
            adapter.setPendingItems(data);
        }
    }

    /**
     * Does nothing for an empty keyword. Unlinked clients and masks without bits 1 or 2 only
     * refresh the adapter with the search text set. Otherwise the presenter runs a server search
     * whose scope follows the mask. Masks with team or group bits keep the pending teams and clear
     * the users; other masks clear the pending items. Example: mask 6 clears users and searches
     * EXTERNAL.
     */
    private void searchByKeyword() {
        Log.i(TAG, "searchByKeyword keyword = " + keyword);
        if (presenter != null && !TextUtils.isEmpty(keyword)) {
            if (adapter != null) {
                adapter.setSearchText(keyword);
            }
            boolean teamSearchable = false;
            ContactScope scope = ContactScope.ALL;
            if (MEPClient.isLinked()) {
                teamSearchable = true;
                if (supportContactType != 15) {
                    if ((supportContactType & 4) == 4
                            || (supportContactType & 8) == 8) {
                        if (adapter != null) {
                            adapter.clearItems();
                        }
                    } else {
                        if (adapter != null) {
                            adapter.clearPendingItems();
                        }
                    }
                    if ((supportContactType & 1) != 0 && (supportContactType & 2) == 0) {
                        //only internal
                        scope = ContactScope.INTERNAL;
                    } else if ((supportContactType & 1) == 0 && (supportContactType & 2) != 0) {
                        //external only
                        scope = ContactScope.EXTERNAL;
                    } else if ((supportContactType & 1) != 0 && (supportContactType & 2) != 0) {
                        //all
                        scope = ContactScope.ALL;
                    } else {
                        teamSearchable = false;
                    }
                }
            }

            if (teamSearchable) {
                presenter.search(keyword, excludePending, excludeBots, scope, filterAvailableClient);
            } else if (adapter != null) {
                adapter.refresh();
            }
        }
    }

    /**
     * Updates the email or phone invite row in any mode. The phone hint and check apply only when
     * the trimmed text matches isPhoneNumberInput and the org allows phone sign-up; otherwise the
     * text must pass the email check. The invite row shows only for non-empty text in search mode,
     * with email invite supported and no private meeting. Outside search mode it stops there;
     * inside, it hides the results and schedules the debounced search.
     */
    public void onSearchKeywordChanged(String keyword) {
        Log.i(TAG, "search keyword = " + keyword);
        // This trims the parameter, which shadows the field; the field takes the trimmed value
        // further down, and only in search mode.
        keyword = keyword.trim();
        if (emailText != null) {
            emailText.setText(keyword);
            boolean isPhoneSignupAllowed = MepCoreManager.getInstance().getUserManager().getOrgConfig().isPhoneNumberSignUpEnabled();
            if (isPhoneNumberInput(keyword) && isPhoneSignupAllowed) {
                subtitleText.setText(R.string.Type_phone_number_to_invite);
                inviteText.setEnabled(AppInfo.isValidPhoneNumber(keyword));
            } else {
                inviteText.setEnabled(InputValidator.isValidEmail(keyword));
                subtitleText.setText(R.string.Type_email_to_invite);
            }
        }
        searchEmailLayout.setVisibility(!TextUtils.isEmpty(keyword) && searchMode && isEmailInviteSupported() && !isPrivateMeetingEnabled() ? View.VISIBLE : View.GONE);
        if (searchMode == false) {
            return;
        }
        if (adapter != null) {
            adapter.clearItems();
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (resetFiltersButton != null) {
            resetFiltersButton.setVisibility(View.GONE);
        }
        if (searchEmptyLayout != null) {
            searchEmptyLayout.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        this.keyword = keyword;
        handler.removeMessages(MSG_HANDLER_SEARCH);
        handler.sendEmptyMessageDelayed(MSG_HANDLER_SEARCH, 800);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (presenter != null) {
                presenter.setSearchMode(false);
            }
        } else if (presenter != null) {
            reload();
        }
    }

    @Override
    protected boolean usesDataBinding() {
        return true;
    }

    private void openContactProfile(User user) {
        if (user != null) {
            startActivity(ProfileDetailsActivity.createIntent(getHostActivity(), user));
        }
    }


    private void openTeamProfile(UserTeam team) {
        if (team != null) {
            startActivity(TeamProfileDetailsActivity.createIntent(getHostActivity(), team, false));
        }
    }

    /**
     * Does nothing until the filter container is bound in onCreateViewLazy.
     */
    protected void setFilterVisibleInternal(boolean visible) {
        if (filterContainer != null) {
            filterContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate mKeyword = " + keyword + " No 1 mIsSearchModel = " + searchMode);
        boolean showCalendarOOO = FeatureConfig.isShowOOOOnly();
        presenceEnabled = FeatureConfig.isUserPresenceEnabled() && !showCalendarOOO;
        if (getArguments() != null) {
            supportContactType = getArguments().getInt("contact_type");
            openFrom = getArguments().getString("arg_open_from", "");
        }
        presenter = new ContactListPresenter(LifecycleOwnerKt.getLifecycleScope(this));
        presenter.setData(null);
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.inflateLayout(R.layout.mep_fragment_contacts);
        Log.i(TAG, "onCreateViewLazy mKeyword = " + keyword + "No 2 mIsSearchModel = " + searchMode);
        recyclerView = (RecyclerView) super.findViewInLayout(R.id.contact_recycleview);
        recyclerView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PeopleListAdapter(getHostActivity(), this);
        adapter.setSelectionMode(getAdapterMode());
        if (!TextUtils.isEmpty(openFrom)) {
            adapter.setOpenFrom(openFrom);
        }
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                UIDeviceHelper.hideSoftKeyboard(getHostActivity());
                // Only the idle state runs paging and presence; any other state just marks the
                // list as scrolling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ContactsFragment.this.scrolling = false;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    int lastVisibleItem = -1;
                    if (layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    }
                    Log.d(TAG, "SCROLL_STATE_IDLE lastPosition = {} itemCount = {}", lastVisibleItem, recyclerView.getLayoutManager().getItemCount());
                    // Loads the next page only when the last row is visible, for example position
                    // 29 of 30 rows. Search mode pages the search results, the external-only mask
                    // pages clients, and every other mask uses the general next page.
                    if (lastVisibleItem == recyclerView.getLayoutManager().getItemCount() - 1) {
                        if (ContactsFragment.this.presenter != null && loadMoreEnabled) {
                            Log.d(TAG, "loadNextPage isLoadMoreEnable = " + loadMoreEnabled);
                            if (ContactsFragment.this.searchMode) {
                                presenter.loadSearchNextPage(keyword, ContactsFragment.this.excludePending);
                            } else {

                                if ((supportContactType & 1) == 0 && (supportContactType & 2) != 0) {
                                    //external only
                                    presenter.loadClientsNextPage(ContactsFragment.this.excludePending);
                                } else {
                                    //handle every type.
                                    presenter.loadNextPage(ContactsFragment.this.excludePending);
                                }
                            }
                        }
                        if (adapter != null) {
                            adapter.setLoadingMore(loadMoreEnabled);
                        }
                    }
                    queryPresence();
                } else {
                    ContactsFragment.this.scrolling = true;
                }

            }
        });


        adapter.refresh();
        noDataView = (MXNoDataView) super.findViewInLayout(R.id.no_data_contacts);
        resetFiltersButton = (Button) super.findViewInLayout(R.id.btn_reset_filters);
        resetFiltersButton.setOnClickListener(this);
        progressBar = super.findViewInLayout(R.id.progressbar_contacts);
        updateEmptyView(false);
        inviteText = (TextView) super.findViewInLayout(R.id.invite_text);
        inviteText.setText("+" + getString(R.string.INVITE));
        inviteText.setOnClickListener(this);
        emailText = (TextView) super.findViewInLayout(R.id.tv_email);
        searchEmailLayout = super.findViewInLayout(R.id.layout_search_email);
        subtitleText = (TextView) super.findViewInLayout(R.id.tv_subtitle);
        searchEmptyLayout = super.findViewInLayout(R.id.layout_search_empty);

        // Each invite entry needs the client permission for that kind, the matching mask bit,
        // isInviteAllowed and unrestricted contacts. Invite type 29 then turns off client invites
        // and type 32 internal ones. The header views follow these flags alone, while the rows
        // inside the list also need the is_show_invite_user_in_contacts_list argument.
        final boolean restricted = SessionManager.getInstance().getPermissions().isContactsRestricted();
        boolean inviteAllowed = isInviteAllowed();
        Log.d(TAG, "onCreateViewLazy: ignored={}", inviteAllowed);
        boolean inviteInternalEnabled = MEPClientInternal.canInviteInternal() &&
                (supportContactType & 1) != 0 &&
                inviteAllowed && !restricted;
        boolean inviteClientEnabled = MEPClientInternal.canInviteClient() &&
                (supportContactType & 2) != 0
                && inviteAllowed && !restricted;

        if (getInviteType() == 29) {
            inviteClientEnabled = false;
        } else if (getInviteType() == 32) {
            inviteInternalEnabled = false;
        }

        Log.d(TAG, "onCreateViewLazy: inviteInternalEnabled={}, inviteClientEnabled={}",
                inviteInternalEnabled, inviteClientEnabled);
        adapter.setShowInviteClient(inviteClientEnabled && isInviteUserInContacts());
        adapter.setShowInviteInternal(inviteInternalEnabled && isInviteUserInContacts());
        inviteClientView = (TextView) super.findViewInLayout(R.id.tv_invite_client);
        inviteClientView.setVisibility(inviteClientEnabled ? View.VISIBLE : View.GONE);
        inviteClientView.setOnClickListener(this);
        inviteInternalView = (TextView) super.findViewInLayout(R.id.tv_invite_internal_user);
        inviteInternalView.setVisibility(inviteInternalEnabled ? View.VISIBLE : View.GONE);
        inviteInternalView.setOnClickListener(this);
        emptyTitle = (TextView) super.findViewInLayout(R.id.tv_empty_title);
        MEPClientInternal.getAnotherFlag().addOnPropertyChangedCallback(searchListener);
        MEPClientInternal.getOfficeHourFlag().addOnPropertyChangedCallback(searchListener);
        // Any full data change on the adapter rechecks the empty state.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState();
            }
        });

        filterContainer = super.findViewInLayout(R.id.contact_filter);
        filterText = (TextView) super.findViewInLayout(R.id.tv_filter);
        filterLayout = (ConstraintLayout) super.findViewInLayout(R.id.filter_layout);
        filterLayout.setOnClickListener(this);
        filterCount = (TextView) super.findViewInLayout(R.id.tv_filter_count);
        resultCount = (TextView) super.findViewInLayout(R.id.tv_result_count);
        // Draws the filter bar for the current filter, then attaches the presenter and makes the
        // first reload; reload needs a presenter and the bound RecyclerView.
        updateFilterUi();
        presenter.attachView(this);
        reload();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.destroy();
        }
        MEPClientInternal.getAnotherFlag().removeOnPropertyChangedCallback(searchListener);
        MEPClientInternal.getOfficeHourFlag().removeOnPropertyChangedCallback(searchListener);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            contactFilterType = data.getExtras().getInt("contact_filter_type");
            filterAvailableClient = data.getExtras().getBoolean("contact_filter_available_client", false);
            applyFilterAndReload();
        }
    }

    /**
     * The filter label is redrawn first, then the filter becomes the fetch mask. The throttle is
     * reset so the reload runs at once, and the empty text reflects the new filter.
     */
    private void applyFilterAndReload() {
        updateFilterUi();
        supportContactType = contactFilterType;
        lastReloadTime = 0l;
        updateEmptyView(false);
        reload();
    }

    /**
     * Filter 15 and any value not listed get the plain style with the filter icon; the single-kind
     * filters show their label, the count "1" and a tinted background. A LightingColorFilter with
     * a black multiplier zeroes each pixel's colour and adds the given colour, so the drawable
     * becomes one flat theme colour.
     */
    protected void updateFilterUi() {
        setFilterVisibleInternal(true);
        boolean filterActive = true;
        switch (contactFilterType) {
            case 15:
                resultCount.setText(R.string.All_contacts);
                filterActive = false;
                break;
            case 1:
                resultCount.setText(R.string.internal);
                break;
            case 4:
                resultCount.setText(R.string.Teams);
                break;
            case 2:
                if (filterAvailableClient) {
                    resultCount.setText(R.string.Available_clients);
                } else {
                    resultCount.setText(R.string.All_clients);
                }
                break;
            case 8:
                resultCount.setText(R.string.Client_Groups);
                break;
            default:
                filterActive = false;
                break;
        }
        if (filterActive) {
            int textColor1 = ThemeColors.getColor(getContext(), R.attr.colorOnSecondaryContainer, 0);
            LightingColorFilter colorFilter = new LightingColorFilter(Color.BLACK, textColor1);
            filterText.setTextColor(textColor1);
            filterCount.setTextColor(textColor1);
            filterCount.setVisibility(View.VISIBLE);
            filterCount.setText("1");
            Drawable[] drawables = filterText.getCompoundDrawables();
            Drawable background = ApplicationDelegate.getDrawable2(R.drawable.contacts_filter_active_bg);
            int backgroundColor1 = ThemeColors.getColor(getContext(), R.attr.colorSecondaryContainer, 0);
            background.setColorFilter(new LightingColorFilter(Color.BLACK, backgroundColor1));
            filterLayout.setBackground(background);
            if (drawables != null) {
                // Index 2 of getCompoundDrawables is the right-hand drawable.
                Drawable arrowDropDown = drawables[2];
                if (arrowDropDown != null) {
                    int dimension = ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_12);
                    arrowDropDown.setBounds(0, 0, dimension, dimension);
                    arrowDropDown.setColorFilter(colorFilter);
                    filterText.setCompoundDrawables(null, null, arrowDropDown, null);
                }
            }
        } else {
            int textColor = ThemeColors.getColor(getContext(), R.attr.colorOnSurfaceVariant, 0);
            LightingColorFilter colorFilter = new LightingColorFilter(Color.BLACK, textColor);
            filterText.setTextColor(textColor);
            Drawable arrowDropDown = ApplicationDelegate.getDrawable2(R.drawable.ic_filter);
            arrowDropDown.setColorFilter(colorFilter);
            int dimension = ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_12);
            arrowDropDown.setBounds(0, 0, dimension, dimension);
            filterText.setCompoundDrawables(null, null, arrowDropDown, null);
            filterCount.setVisibility(View.GONE);
            filterLayout.setBackground(null);
        }
    }

    /**
     * Goes back to the unfiltered mask 15 with the available-clients filter off.
     */
    private void resetFilters() {
        contactFilterType = 15;
        filterAvailableClient = false;
        applyFilterAndReload();
    }

    @Override
    public void onItemsChanged(List<PeopleItem> items) {
        if (searchEmailLayout != null && emailText != null) {
            String inviteEmail = emailText.getText().toString();
            if (TextUtils.isEmpty(inviteEmail) || !searchMode || !isEmailInviteSupported() || isPrivateMeetingEnabled()) {
                return;
            }
            Iterator<PeopleItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                EntityBase item = (EntityBase) iterator.next().getItem();
                if (item instanceof User && ((User) item).getEmail().equals(inviteEmail)) {
                    searchEmailLayout.setVisibility(View.GONE);
                    return;
                }
            }
            searchEmailLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_invite_client) {
            openClientInvite();
        } else if (id == R.id.tv_invite_internal_user) {
            openInternalInvite();
        } else if (id == R.id.filter_layout) {
            Bundle args = new Bundle();
            args.putSerializable("contact_filter_type", contactFilterType);
            args.putBoolean("contact_filter_available_client", filterAvailableClient);
            args.putBoolean("is_User_Presence_Enabled", presenceEnabled);
            UIDeviceHelper.startFragmentForResult(getHostActivity(), this, POS_FILTER, MXStackActivity.class, ContactsFilterFragment.class.getName(), args);
        } else if (id == R.id.btn_reset_filters) {
            resetFilters();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void onResumeLazy() {
        Log.i(TAG, "onResumeLazy mKeyword = " + keyword + " No3 mIsSearchModel = " + searchMode);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume mKeyword = " + keyword + "No4 mIsSearchModel = " + searchMode);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
        super.onDestroy();
    }
}
