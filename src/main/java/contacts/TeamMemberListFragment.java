/*
 * Shows the members of one team in a scrolling list and asks the presenter for the presence of
 * whichever rows are on screen. onCreate unpacks the team from the fragment arguments and hands it
 * to a new presenter, and onViewCreated builds the toolbar, adapter and list before attaching the
 * view. The presenter then calls showTeams, which updates the title, switches between list and
 * empty view and fills the adapter. A presence query follows each such update and each time
 * scrolling comes to rest; it reads the adapter and list fields, so it returns early until
 * onViewCreated has set them.
 */
package contacts;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.mvp.MxPresenterFragment;
import app.model.BizGroupMember;
import app.model.User;
import app.model.UserTeam;
import parcel.ParcelUtils;

import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import java.util.List;

public class TeamMemberListFragment extends MxPresenterFragment<TeamMemberListPresenter> implements ContactsView {
    public static final String TAG = "y";
    private RecyclerView recyclerView;
    private MemberListAdapter adapter;
    private Toolbar toolbar;
    private View emptyView;

    /**
     * Defaults to true when the argument is absent; gates opening a member's profile on tap.
     */
    private boolean canOpenUserProfile() {
        return getArguments().getBoolean("arg_can_open_user_profile", true);
    }


    /**
     * Also defaults to true; copied into the adapter's actionsEnabled flag when the view is built.
     */
    private boolean isShowManagerView() {
        return getArguments().getBoolean("arg_is_show_manager_view", true);
    }

    private void queryVisiblePresence() {
        queryPresenceForVisibleItems();
    }

    @Override
    public void showContacts(List<? extends User> users) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showTeams(List<BizGroupMember> teams) {

        // The title carries the team count, e.g. three teams format members_x with 3.
        toolbar.setTitle(getString(R.string.members_x, teams.size()));

        if (teams.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.setMembers(teams, false);
            adapter.notifyDataSetChanged();
        }

        // Posted so the query runs after the list has had a chance to lay out the new rows, when
        // visible positions reflect the new data.
        recyclerView.post(this::queryVisiblePresence);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null when the arguments hold no team, and the presenter then receives null as its
        // data.
        UserTeam userTeam = null;
        if (getArguments().containsKey("UserTeamVO")) {
            Parcelable parcelable = getArguments().getParcelable("UserTeamVO");
            UserTeamVO userTeamVO = (UserTeamVO) ParcelUtils.fromParcel(parcelable);
            userTeam = userTeamVO.toUserTeam();
        }
        // The presenter must exist here because onViewCreated attaches the view to it later.
        presenter = new TeamMemberListPresenter();
        presenter.setData(userTeam);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_team_member_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            getActivity().getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity actionBarActivity = (AppCompatActivity) getActivity();
        toolbar = view.findViewById(R.id.team_members_list_toolbar);
        if (actionBarActivity != null) {
            actionBarActivity.setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar actionbar = actionBarActivity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        // Placeholder count of zero until showTeams supplies the real one.
        toolbar.setTitle(getString(R.string.members_x, 0));

        emptyView = view.findViewById(R.id.layout_empty);

        recyclerView = view.findViewById(R.id.recyclerView_team_members);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MemberListAdapter(getActivity(), new MemberListAdapter.Listener() {
            @Override
            public void onMemberSelected(BizGroupMember bizMember) {
                // Taps on a null member, or while profile opening is disabled, do nothing.
                if (bizMember != null && canOpenUserProfile()) {
                    startActivity(ProfileDetailsActivity.createIntent(getActivity(), bizMember, true, true));
                }
            }

            @Override
            public void onViewAllSelected() {
            }
        });

        adapter.actionsEnabled = isShowManagerView();
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Querying only once scrolling stops avoids a request for every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryPresenceForVisibleItems();
                }
            }
        });

        // Attached last, so any presenter callback finds toolbar, emptyView, adapter and
        // recyclerView already set.
        presenter.attachView(this);
    }

    private void queryPresenceForVisibleItems() {
        if (adapter == null || recyclerView == null) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int firstPos = -1;
        int lastPos = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            firstPos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastPos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        List<BizGroupMember> members = adapter.getMembers();
        // A first position of -1 (nothing reported visible) is clamped to 0.
        if (firstPos < 0) {
            firstPos = 0;
        }
        // Requires a reported last position inside the list: -1 gives 0 and is skipped, and an end
        // beyond members.size() would make subList throw.
        if (lastPos + 1 > 0 && lastPos + 1 <= members.size()) {
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos + 1);

            // The end index is exclusive, so first 2 and last 5 of ten members send the four
            // members at positions 2 to 5.
            List<BizGroupMember> visibleMembers = members.subList(firstPos, lastPos + 1);
            if (presenter != null) {
                ((TeamMemberListPresenter) presenter).loadPresence(visibleMembers);
            }
        }
    }
}
