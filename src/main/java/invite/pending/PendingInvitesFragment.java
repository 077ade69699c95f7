/*
 * Shows the pending invites in a screen with a close button and a search action, and lets the user
 * resend an invite or edit a member's name. onCreate builds a PendingInvitesPresenter, and
 * onViewCreated attaches this fragment as its view only after the adapter, list and empty view
 * exist, because presenter callbacks write straight into them. The presenter pushes sorted items
 * through showItems and resend outcomes through showInviteState and showInviteFailed. The adapter
 * reports taps and count changes back through PendingInviteListener and SelectionListener. The
 * searching flag is shared state: it blocks presenter list updates and picks the empty-state
 * wording.
 */
package invite.pending;

import app.cyneza.EditNameFragment;

import app.mvp.MxPresenterFragment;

import app.common.ViewMarginUtils;
import app.common.WindowInsetsHelper;

import app.conversation.ResendInviteFragment2;

import app.core2.ApplicationDelegate;

import app.image.SnackbarUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXNoDataView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import app.model.BizGroupMember;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;

import java.util.List;

public class PendingInvitesFragment extends MxPresenterFragment<PendingInvitesActions> implements PendingInvitesView, PendingInvitesAdapter.SelectionListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private PendingInvitesAdapter adapter;
    private MXNoDataView emptyView;
    /**
     * True while the search action view is expanded; only the expand and collapse listener in
     * onCreateOptionsMenu sets or clears it.
     */
    private boolean searching;

    //-----------------------------------------------------------------
    // Private methods
    //-----------------------------------------------------------------

    private void setupToolbar() {
        // Nothing happens while detached. The casts require the host to be an AppCompatActivity,
        // and the action bar is read right after the toolbar is installed as it.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        }
    }

    /**
     * Only the toolbar's top margin and the content's bottom margin are replaced by the inset
     * sizes. The other three margins of each view are read back and written unchanged, so layout
     * margins survive repeated inset callbacks.
     */
    private void applyInsets(View mContentView, int statusBar, int navigationBar) {
        ViewMarginUtils.setMargins(toolbar, ViewKt.getMarginLeft(toolbar), statusBar, ViewKt.getMarginRight(toolbar), ViewKt.getMarginBottom(toolbar));
        ViewMarginUtils.setMargins(mContentView, ViewKt.getMarginLeft(mContentView), ViewKt.getMarginTop(mContentView), ViewKt.getMarginRight(mContentView), navigationBar);
    }

    /**
     * The alert text depends on the error code. Retry hands the same item back to the presenter,
     * and Dismiss only closes the dialog.
     */
    private void showInviteError(PendingItem pendingItem, int errorCode) {
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(getActivity());
        // 3000: no network connection
        if (errorCode == 3000) {
            alertBuilder.setTitle(R.string.No_internet_connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            alertBuilder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        alertBuilder.setNegativeButton(R.string.Dismiss,null).setPositiveButton(R.string.Retry, (dialog, which) -> onRetryClicked(pendingItem, dialog, which)).show();
    }

    private void onRetryClicked(PendingItem pendingItem, DialogInterface dialog, int which) {
        // Retry goes to the presenter directly, so unlike refreshInvite the row is not first put
        // into sent state 1.
        presenter.onResendInvite(pendingItem);
    }

    private void updateEmptyState() {
        // The decision uses the adapter's filtered items, so a search with no hits also shows the
        // empty view; a null list counts as empty. Example: while searching, an empty result shows
        // the No Matches wording, and otherwise the No Pending Invites wording.
        List<PendingItem> items = adapter.getFilteredItems();
        if (items == null || items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if (searching) {
                emptyView.setTitle(ApplicationDelegate.getString(R.string.No_Matches_Found));
                emptyView.setInfo(ApplicationDelegate.getString(R.string.There_are_no_results_matching_the_name_you_ve_provided));
            } else {
                emptyView.setTitle(ApplicationDelegate.getString(R.string.No_Pending_Invites));
                emptyView.setInfo(ApplicationDelegate.getString(R.string.Pending_conversations_with_clients_will_appear_here));
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void filterInvites(String filter) {
        // This is a no-op until onViewCreated has built the adapter. The current searching flag
        // travels with the query so the adapter knows which mode the text belongs to.
        if (adapter != null) {
            adapter.setQuery(filter, searching);
        }
    }

    private void refreshInvite(PendingItem pendingItem) {
        // The row is set to state 1 before the resend starts, so it changes at once. The presenter
        // later replaces this with 3 or 2 through showInviteState.
        if (adapter != null) {
            adapter.setSentState(pendingItem, 1);
        }
        if (presenter != null) {
            presenter.onResendInvite(pendingItem);
        }
    }

    //-----------------------------------------------------------------
    // PendingInvitesView Interface
    //-----------------------------------------------------------------

    @Override
    public void showItems(List<PendingItem> items) {
        // While a search is open, presenter lists are dropped so the filtered rows on screen are
        // not replaced. Items sent during a search are not shown until a later call arrives with
        // searching false.
        if (searching) {
            return;
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showMembers(List<BizGroupMember> groupMembers) {
        if (adapter != null) {
            adapter.setMembers(groupMembers);
        }
    }

    /**
     * The error code from the failed resend decides which alert text is shown.
     */
    @Override
    public void showInviteFailed(int errorCode, PendingItem pendingItem) {
        showInviteError(pendingItem, errorCode);
    }

    @Override
    public void showInvite(UserRelation relation) {
        // A copy of the relation goes into a UserRelationVO, and ResendInviteFragment2 opens in a
        // stack activity with request code 141. onActivityResult turns the answer back into a row
        // state.
        Bundle bundle = new Bundle();
        UserRelationVO vo = new UserRelationVO();
        vo.copyFrom(relation);
        bundle.putParcelable("UserRelationVO", Parcels.wrap(vo));
        UIDeviceHelper.startStackActivityFromFragment(getActivity(), this, 141, MXStackActivity.class, ResendInviteFragment2.class.getName(), bundle);
    }

    @Override
    public void showInviteState(PendingItem pendingItem, boolean success) {
        if (adapter != null) {
            // The mapping is 3 for success and 2 for failure, the same one onActivityResult uses
            // for the isSuccess extra.
            adapter.setSentState(pendingItem, success ? 3 : 2);
        }
    }

    //-----------------------------------------------------------------
    // Overrides methods
    //-----------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search item does not appear.
        setHasOptionsMenu(true);

        // The presenter is created here but attached only in onViewCreated. setData(null) leaves
        // it without a count listener and builds the relation service it needs before
        // onResendInvite will do anything.
        this.presenter = new PendingInvitesPresenter();
        this.presenter.setData(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pending_invites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();

        View contentArea = view.findViewById(R.id.content_area);
        // The lambda captures contentArea, so every inset change is applied again to this same
        // view.
        WindowInsetsHelper.observe(requireActivity(), (statusBar, navigationBar) -> applyInsets(contentArea, statusBar, navigationBar));

        recyclerView = view.findViewById(R.id.pending_conversation_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new PendingInvitesAdapter();
        adapter.setSelectionListener(this);
        adapter.setPresenter(new PendingInviteListener() {
            @Override
            public void onRefreshRequested(PendingItem pendingItem) {
                // When the presenter claims the item through canEdit, the tap stops here.
                // PendingInvitesPresenter.canEdit returns false, so every tap reaches
                // refreshInvite.
                if (presenter != null && presenter.canEdit(pendingItem)) {
                    return;
                }
                refreshInvite(pendingItem);
            }

            @Override
            public void onItemsChanged(int count, boolean reset) {
                // A reset always recomputes the empty state from the filtered items. Otherwise the
                // list is shown whenever a search is open or count is non-zero, and only a zero
                // count outside a search falls back to updateEmptyState. Example: count 0 while
                // searching keeps an empty list visible instead of the No Matches view.
                if (reset) {
                    updateEmptyState();
                } else {
                    if (searching || count != 0) {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        updateEmptyState();
                    }
                }
            }
        });

        // The empty view is found before the adapter is attached and before the presenter can
        // deliver items, because onItemsChanged may use it on the first update.
        emptyView = view.findViewById(R.id.pending_invites_empty_view);

        recyclerView.setAdapter(adapter);
        // Attaching last ensures every field the view callbacks touch is already set.
        presenter.attachView(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home button shows the close icon set in setupToolbar. It finishes the whole host
        // activity rather than going back a step.
        if (item.getItemId() == android.R.id.home) {
            requireActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search_inbox, menu);
        MenuItem searchItem = menu.findItem(R.id.action_inbox_entry_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The field stays expanded and the magnifier icon is hidden and cleared. The plate
        // background is removed only when that view is found.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView imgvIcon = searchView.findViewById(R.id.search_mag_icon);
        imgvIcon.setVisibility(View.GONE);
        imgvIcon.setImageDrawable(null);
        View imgvPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (imgvPlate != null)
            imgvPlate.setBackground(null);
        searchView.setQueryHint(getString(R.string.Search));

        // Both expanding and collapsing reset the query to empty. The flag is set first so the
        // adapter gets the new mode along with the query, and returning true lets the item expand
        // or collapse.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                filterInvites("");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                filterInvites("");
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs on every keystroke and on submit. Returning false leaves default
                // handling to the SearchView.
                filterInvites(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                filterInvites(s);
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK answers are handled, so a cancelled resend or edit leaves the rows
        // unchanged.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case 141:
                // The result may carry a UserBinderVO, a UserRelationVO or both. When both are
                // present, the relation-based item wins because it is built last. The row's state
                // then comes from the isSuccess extra, which counts as false when it is missing.
                PendingItem pendingItem = null;
                if (data != null) {
                    UserBinderVO vo = Parcels.unwrap(data.getExtras().getParcelable("UserBinderVO"));
                    if (vo != null) {
                        UserBinder userBinder = vo.toUserBinder();
                        pendingItem = new PendingItem(userBinder, null);
                    }
                    UserRelationVO relationVO = Parcels.unwrap(data.getExtras().getParcelable("UserRelationVO"));
                    if (relationVO != null) {
                        UserRelation userRelation = relationVO.toUserRelation();
                        pendingItem = new PendingItem(userRelation);
                    }

                    if (adapter != null && pendingItem != null) {
                        adapter.setSentState(pendingItem, data.getBooleanExtra("isSuccess", false) ? 3 : 2);
                    }
                }
                break;
            case 1002:
                // Confirm that the edited name was saved.
                SnackbarUtils.showFromResource(super.getView(), R.string.Saved, 0);
                break;
            default:
                break;
        }
    }

    //-----------------------------------------------------------------
    // SelectionListener Interface
    //-----------------------------------------------------------------

    @Override
    public void onItemEditRequested(User user) {
        // A UserObjectVO with the user's object id and id is passed to EditNameFragment under
        // request code 1002. A RESULT_OK answer shows the Saved snackbar in onActivityResult.
        EntityVO objectVO = new UserObjectVO();
        objectVO.setObjectId(user.getObjectId());
        objectVO.setItemId(user.getId());

        Bundle bundle = new Bundle();
        bundle.putParcelable("UserObjectVO", Parcels.wrap(objectVO));
        UIDeviceHelper.launchFromFragment(getContext(), this, 1002, Navigator.getActivityClass(8), EditNameFragment.class.getName(), bundle, EditNameFragment.class.getSimpleName());
    }

    //-----------------------------------------------------------------
    // Inner Interface
    //-----------------------------------------------------------------

    public interface PendingInviteListener {

        /**
         * Called when the user asks to resend the invite of a row.
         */
        void onRefreshRequested(PendingItem pendingItem);
        /**
         * The count is the adapter's current item count. When the flag is true, the fragment
         * recomputes the empty state from the filtered items instead of trusting the count.
         */
        void onItemsChanged(int itemCount, boolean empty);
    }
}
