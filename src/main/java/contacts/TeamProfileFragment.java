/*
 * Shows a team's profile: avatar, name, description, member count and up to the first members the
 * presenter supplies. onCreate reads the team from the arguments and hands it to a new
 * TeamProfilePresenter. onViewCreated finds the views, asks the presenter whether the team is
 * large, wires the member adapter and then attaches itself. The presenter calls back into
 * showTeam, showMemberList and showMembers. Tapping a member opens its profile, "view all"
 * replaces this screen with the full member list, and the shared-workspaces button adds a
 * workspace list on top.
 */
package contacts;

import app.conversations.SharedConversationsFragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImePadding;
import app.model.BizGroupMember;
import app.model.UserTeam;
import app.mvp.MxPresenterFragment;
import parcel.ParcelUtils;

import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.List;

/**
 * Shows a team's profile: cover, name, description, member count and the first members.
 */

public class TeamProfileFragment extends MxPresenterFragment<TeamProfilePresenter> implements TeamMemberListView, View.OnClickListener
{

    /**
     * Set only by showTeam and read when shared workspaces are opened; it stays null until the
     * presenter has called showTeam.
     */
    private UserTeam          team;

    private MXCoverView       avatarView;
    private TextView          nameText;
    private TextView          countText;
    private TextView          descriptionText;
    private TextView          memberCountText;
    private TextView          supportText;

    private RecyclerView      membersRecycler;
    private MemberListAdapter memberAdapter;

    private View              emptyMembersLayout;
    private View              descriptionLayout;

    /**
     * Ignores the list: the adapter already holds the member objects the presenter updates in
     * place, so a data-set change is enough to redraw their presence.
     */
    @Override
    public void showMembers(List<BizGroupMember> list)
    {
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void showMemberList(@NonNull List<BizGroupMember> members, boolean showViewAll, int count)
    {
        // On an empty list the adapter is left as it was; only the empty-state layout is swapped
        // in.
        if (members.isEmpty())
        {
            emptyMembersLayout.setVisibility(View.VISIBLE);
            membersRecycler.setVisibility(View.GONE);
        }
        else
        {
            emptyMembersLayout.setVisibility(View.GONE);
            membersRecycler.setVisibility(View.VISIBLE);
            // With showViewAll set, the adapter appends its view-all row to this same list before
            // the redraw.
            memberAdapter.setMembers(members, showViewAll);
            memberAdapter.notifyDataSetChanged();
        }

        // count is the team total, not the number of rows. Example: a team of 25 shows 10 member
        // rows plus the view-all row, and the label reads 25.
        memberCountText.setText(getString(R.string.Members_x, count));
    }

    @Override
    public void onClick(View v)
    {
        // The team is wrapped as a UserTeamVO under the same key onCreate reads. The new fragment
        // is added on top of this one with a back-stack entry, so back returns here.
        if (v.getId() == R.id.btn_view_shared_workspaces) {
            SharedConversationsFragment fragment = new SharedConversationsFragment();
            Bundle arguments = new Bundle();
            UserTeamVO vo = new UserTeamVO();
            vo.copyFrom(team);
            arguments.putParcelable("UserTeamVO", ParcelUtils.wrap(vo));
            fragment.setArguments(arguments);
            getParentFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment,
                    SharedConversationsFragment.TAG).addToBackStack(null).commit();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        UserTeam initialTeam = null;
        // getArguments() must be set. Without the key the team stays null, so isLargeTeam reports
        // false and the presenter has no team to show or fetch.
        if (getArguments().containsKey("UserTeamVO"))
        {
            UserTeamVO teamVO = (UserTeamVO) ParcelUtils.unwrap(getArguments().getParcelable("UserTeamVO"));
            initialTeam = teamVO.toUserTeam();
        }

        // The presenter gets its team here, before onViewCreated asks it about the team type.
        presenter = new TeamProfilePresenter();
        presenter.setData(initialTeam);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.mep_fragment_team_profile_detail, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like the system back button.
            getActivity().getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padBottomForIme(rootView);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(R.id.team_profile_detail_toolbar);
        if (activity != null)
        {
            activity.setSupportActionBar(toolbar);

            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null)
            {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setDisplayShowTitleEnabled(false);

                // The options menu, which handles the up arrow, is enabled only when an action bar
                // could be set up.
                setHasOptionsMenu(true);
            }
        }

        emptyMembersLayout = view.findViewById(R.id.layout_empty_members);
        descriptionLayout = view.findViewById(R.id.layout_description);
        avatarView = view.findViewById(R.id.team_profile_detail_avatar);
        nameText = view.findViewById(R.id.team_profile_detail_name);
        countText = view.findViewById(R.id.team_profile_detail_count);
        // Clears any start drawable first; the external badge is added back below only for a large
        // team with the team feature enabled.
        countText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        descriptionText = view.findViewById(R.id.team_profile_detail_des);
        memberCountText = view.findViewById(R.id.tv_member_count);
        // Shows zero until showMemberList supplies the real count.
        memberCountText.setText(getString(R.string.Members_x, 0));
        supportText = view.findViewById(R.id.tv_member_support_text);

        View workspaceContainer = view.findViewById(R.id.shared_workspaces_container);
        View workspaceDivider = view.findViewById(R.id.divider_shared_workspaces);
        // A large team shows the support text and hides the shared-workspaces entry with its
        // divider; other teams do the reverse.
        if (presenter.isLargeTeam())
        {
            supportText.setVisibility(View.VISIBLE);
            workspaceContainer.setVisibility(View.GONE);
            workspaceDivider.setVisibility(View.GONE);

            if (presenter.isTeamFeatureEnabled())
            {
                countText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_external_badge, 0, 0, 0);
            }
        }
        else
        {
            supportText.setVisibility(View.GONE);
            workspaceContainer.setVisibility(View.VISIBLE);
            workspaceDivider.setVisibility(View.VISIBLE);
        }

        membersRecycler = view.findViewById(R.id.recyclerView_team_members);
        membersRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));

        memberAdapter = new MemberListAdapter(getActivity(), new MemberListAdapter.Listener() {
            @Override
            public void onMemberSelected(@NonNull BizGroupMember member)
            {
                // The parameter is declared non-null, so this check only guards against callers
                // that ignore the annotation.
                if (member != null)
                {
                    startActivity(ProfileDetailsActivity.createIntent(getActivity(), member, true, true));
                }
            }

            @Override public void onViewAllSelected() {
                TeamMemberListFragment fragment = new TeamMemberListFragment();
                // Passes this fragment's own arguments, so the full list gets the same UserTeamVO.
                // It replaces this screen but stays on the back stack.
                fragment.setArguments(getArguments());
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.layout_fragment, fragment, TeamMemberListFragment.TAG)
                        .addToBackStack(null).commit();
            }
        });

        membersRecycler.setAdapter(memberAdapter);

        View sharedWorkspacesButton = view.findViewById(R.id.btn_view_shared_workspaces);
        sharedWorkspacesButton.setOnClickListener(this);

        // Attaching must come last. It calls showTeam and starts the member fetch, and
        // showMemberList relies on the views and adapter set up above.
        presenter.attachView(this);
    }

    @Override
    public void showTeam(@NonNull UserTeam team)
    {
        this.team = team;

        // Each view is null-checked, so showTeam does nothing harmful if it is called before
        // onViewCreated has found the views.
        if (avatarView != null)
        {
            CoverLoader.showClientCover(avatarView, team);
        }

        if (nameText != null)
        {
            nameText.setText(team.getGroupName());
        }

        // A null or empty description hides the whole description block; otherwise the block is
        // shown and filled.
        if (TextUtils.isEmpty(team.getGroupDescription()))
        {
            if (descriptionLayout != null)
            {
                descriptionLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            if (descriptionLayout != null)
            {
                descriptionLayout.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null)
            {
                descriptionText.setText(team.getGroupDescription());
            }
        }

        if (countText != null)
        {
            Resources resources = getResources();
            // Group type 20 uses the group_members_x plural set and every other type uses
            // x_Members. The count picks the plural form and is also the value formatted in, so a
            // count of 1 uses the singular form.
            String memberCount = resources.getQuantityString(team.getGroupType() == 20 ? R.plurals.group_members_x : R.plurals.x_Members, team.getMembersCount(), team.getMembersCount());
            countText.setText(memberCount);
        }
    }
}
