/*
 * Lists a conversation's members in a RecyclerView and forwards row actions to a host-supplied
 * MembersListener or handles them here. onCreate rebuilds the UserBinder from the arguments,
 * creates a MemberListPresenter and the adapter. onViewCreated sets up the toolbar and the add
 * button, seeds the list from any invited members in the arguments, and only then attaches the
 * presenter, which pushes later updates back through the ConversationMembersView methods. After
 * every list update, and whenever scrolling stops, the visible non-org rows are handed to the
 * presenter for a presence query. When the client delegate has third-party add or remove callbacks
 * registered, those take over from the built-in flows.
 */
package app.conversation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatMemberImpl;
import app.config.FeatureFlags;
import app.core2.ApplicationDelegate;
import app.events3.EventCallback;
import app.image.BinderUtil;
import app.image.FormFieldState;
import app.image.ImePadding;
import app.image.MemberRemovalDialogs;
import app.livechat.MEPClientDelegate;
import app.meet.client.MEPClient;
import app.members.MemberActionListener;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserBinder;
import app.mvp.MxFragment;
import app.item.ChatMember;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.Unit;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class ConversationMembersFragment extends MxFragment
        implements ConversationMembersView {
    /**
     * Bundle key for the invited-member list; newInstance writes it only when that list is
     * non-empty.
     */
    private static final String ARG_INVITED_MEMBERS = "extra_invited_members";
    private static final String IS_GUEST = "is_guest";
    private RecyclerView recyclerView;
    private MemberListAdapter adapter;
    /**
     * Host callbacks set through setMembersListener; each forward checks for null, so a missing
     * host just drops the action.
     */
    private MembersListener listener;
    private ConversationMembersPresenter presenter;
    private Toolbar toolbar;
    private boolean isGuest;
    private UserBinder userBinder;
    /**
     * A Board that carries only the conversation's board id, built in onCreate. It is passed to
     * the adapter, the removal dialog and the profile screens.
     */
    private Board binderQuery;
    /**
     * Adapter row actions split two ways: viewing members, resending an invite and reassigning
     * actions go to the host listener, while profile, removal and ownership transfer are handled
     * inside this fragment.
     */
    private final MemberActionListener memberActionListener = new MemberActionListener() {
        @Override
        public void onItemClick(View v) {
            // no-op
        }

        @Override
        public void onViewMembers(BoardUserGroup member) {
            if (listener != null) {
                listener.onViewMembers(member);
            }
        }

        @Override
        public void onResendInvitation(BoardUserGroup member) {
            if (listener != null) {
                listener.onResendInvitation(member);
            }
        }

        @Override
        public void onViewProfile(BoardUserGroup member) {
            openMemberProfile(member);
        }

        @Override
        public void onRemoveFromWorkspace(BoardUserGroup member) {
            onRemoveMemberClick(member);
        }

        @Override
        public void onTransferOwnership(BoardUserGroup member) {
            onAssignClick(member);
        }

        @Override
        public void onReassignActions(BoardUserGroup member) {
            notifyReassignActions(member);
        }
    };

    private void notifyReassignActions(BoardUserGroup member) {
        if (listener != null) {
            listener.onReassignActions(member);
        }
    }

    /**
     * A registered third-party removal callback takes priority and receives the member wrapped as
     * a ChatMember, so no dialog is shown. Otherwise the member's presence state is looked up by
     * effective id. A manager removing a member whose state is locked gets the cannot-remove
     * dialog. Every other case, including a member with no presence entry yet, gets the
     * confirmation dialog.
     */
    private void onRemoveMemberClick(BoardUserGroup member) {
        EventCallback<ChatMember> listener = ((MEPClientDelegate)MEPClient.getClientDelegate()).getRemoveChatMemberListener();
        if (listener != null) {
            Log.i("ConversationSettings","callback to third-party for removing chat member");
            listener.onAction(null, new ChatMemberImpl(member));
            return;
        }
        FormFieldState presence = presenter.getPresenceMap().get(member.getEffectiveId());
        if (canManageMembers() && presence != null && presence.isLocked()) {
            showCannotRemoveDialog();
        } else {
            MemberRemovalDialogs.showRemoveMemberConfirm(requireContext(), binderQuery, member,
                    assignee -> removeMember(member, assignee));
        }
    }

    /**
     * Org-type members always open the team profile page. An individual opens a profile page only
     * when it is not the current user, is not deleted and the user-profile feature flag is on. Any
     * other case does nothing.
     */
    private void openMemberProfile(BoardUserGroup member) {
        if (member.isOrgType()) {
            // open Team Profile Details Page
            startActivity(TeamProfileDetailsActivity.createIntentWithBinder(getActivity(), member.getMembership(), binderQuery, true));
        } else if (!member.isMyself() && !member.isBoardUserDeleted()) {
            if (!FeatureFlags.getInstance().getBoolean(R.bool.enable_user_profile_page)) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                startActivity(ProfileDetailsActivity.newIntent(activity, member, binderQuery, true, true));
            }
        }
    }

    /**
     * The confirmation dialog calls this through a Kotlin function type, hence the Unit return
     * type; the removal itself runs in the presenter.
     */
    private Unit removeMember(BoardUserGroup member, BoardUserGroup selected) {
        presenter.removeMember(member);
        return null;
    }


    private void onAddMemberClick(View view) {
        // The third-party callback is used only when it is registered and a UserBinder exists; it
        // receives just the board id. Otherwise the host receives the presenter's current
        // selection.
        EventCallback<String> addChatMemberListener = ((MEPClientDelegate)MEPClient.getClientDelegate()).getAddChatMemberListener();
        if (addChatMemberListener != null && userBinder != null) {
            Log.i("ConversationSettings","callback to third-party for adding chat member");
            addChatMemberListener.onAction(null, userBinder.getBoardId());
            return;
        }
        if (listener != null) {
            listener.onMembersInvited(presenter.getSelectedMembers());
        }
    }

    /**
     * Builds the fragment's arguments. Each invited member is cut down to a BinderMemberVO holding
     * only its item id and object id, then wrapped with Parceler. The binder is copied into a
     * UserBinderVO under the "UserBinderVO" key, together with the guest flag.
     */
    public static ConversationMembersFragment newInstance(UserBinder binder, List<BoardUserGroup> invitedMembers, boolean isGuest) {
        Bundle args = new Bundle();
        // A null or empty list leaves the key out entirely, so onViewCreated's containsKey check
        // skips the seeding loop.
        if (invitedMembers != null && !invitedMembers.isEmpty()) {
            List<EntityVO> items = new ArrayList<>();
            for (BoardUserGroup item : invitedMembers) {
                EntityVO vo = new BinderMemberVO();
                vo.setItemId(item.getId());
                vo.setObjectId(item.getObjectId());
                items.add(vo);
            }
            args.putParcelable(ARG_INVITED_MEMBERS, Parcels.wrap(items));
        }


        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder);
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));
        args.putBoolean(IS_GUEST, isGuest);

        ConversationMembersFragment fragment = new ConversationMembersFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public void setMembersListener(MembersListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Guest mode defaults to off when there are no arguments.
        isGuest = false;
        if (args != null) {
            // The binder has to be rebuilt here, before the presenter and adapter below are
            // created, because both take it or the board built from it.
            userBinder = ((UserBinderVO) Parcels.unwrap(args.getParcelable("UserBinderVO"))).toUserBinder();
            isGuest = args.getBoolean(IS_GUEST, false);

            binderQuery = new Board();
            binderQuery.setObjectId(userBinder.getBoardId());
        }

        presenter = new MemberListPresenter();
        presenter.setData(userBinder);
        presenter.setGuest(isGuest);
        // The adapter is created once per fragment, so it outlives view recreation and keeps its
        // member data.
        adapter = new MemberListAdapter(requireContext(), binderQuery, isGuest, memberActionListener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The inflated root is kept so onViewCreated can apply bottom padding to it.
        rootView = inflater.inflate(R.layout.mep_fragment_conversation_setting_members, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown happens in two stages: destroy() runs when the view goes away, detachView()
        // when the fragment itself is destroyed.
        presenter.detachView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().getOnBackPressedDispatcher().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.conversation_members_toolbar);
        // The title is cleared until showMembers sets the member count.
        toolbar.setTitle("");

        ImePadding.padTopForIme(toolbar);
        ImePadding.padBottomForIme(rootView);

        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            appCompatActivity.setSupportActionBar(toolbar);

            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(R.id.conversation_members);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        FloatingActionButton addMembers = view.findViewById(R.id.conversation_members_add);
        // The add button needs both the presenter's and BinderUtil's permission, and it is hidden
        // for a non-guest on a user board. For example, isGuest=false with isUserBoard()=true
        // gives !(true)=false and hides it, while a guest on the same board still sees it if the
        // other checks pass.
        if (presenter.canAddMembers() && BinderUtil.canInviteToBinder(userBinder) && !(!isGuest && userBinder.isUserBoard())) {
            addMembers.show();
            addMembers.setOnClickListener(v -> onAddMemberClick(v));
        } else {
            addMembers.hide();
        }

        // Seeds the list from the invited members in the arguments before the presenter is
        // attached, so something shows right away.
        List<BoardUserGroup> list = new ArrayList<>();
        int count = 0;
        if (getArguments().containsKey(ARG_INVITED_MEMBERS)) {
            List<BinderMemberVO> items = Parcels.unwrap(getArguments().getParcelable(ARG_INVITED_MEMBERS));
            for (BinderMemberVO vo : items) {
                BoardUserGroup member = vo.toBinderMember();
                list.add(member);
                // Deleted members are listed but not counted. An org member adds its
                // getMembershipStatus() value and anyone else adds one. For example, one live
                // user, one deleted user and an org returning 3 give a count of 4.
                if (!member.isBoardUserDeleted()) {
                    if (member.isOrgType()) {
                        count += member.getMembershipStatus();
                    } else {
                        count++;
                    }
                }
            }
        }
        // Presence is queried only once a scroll comes to rest, not for every row passed along the
        // way.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryVisiblePresence();
                }
            }
        });
        // Must come before attachView, so the seeded list is on screen before the presenter starts
        // sending its own updates.
        showMembers(list, count);
        presenter.attachView(this);
    }

    /**
     * Works out the visible range of adapter positions and passes the individual members in it to
     * the presenter. Nothing happens before the adapter or RecyclerView exists.
     */
    private void queryVisiblePresence() {
        if (adapter == null || recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Both stay -1 when the layout manager isn't a LinearLayoutManager, and the linear finders
        // also return -1 when no row is visible.
        int firstPos = -1;
        int lastPos = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            firstPos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastPos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        List<BoardUserGroup> members = adapter.getMembers();
        if (firstPos < 0) {
            firstPos = 0;
        }
        // Turns the last visible position into the exclusive end that subList needs. With rows 3
        // to 7 visible this gives subList(3, 8), five members. A -1 becomes 0, and the check below
        // then stops the query.
        lastPos += 1;
        // Also returns when the layout still reports positions past the end of the adapter's list,
        // for example right after the list shrinks.
        if (lastPos <= 0 || lastPos > members.size()) {
            return;
        }
        Log.d("ConversationSettings", "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);
        List<BoardUserGroup> list = new ArrayList<>();
        for (BoardUserGroup member : members.subList(firstPos, lastPos)) {
            // Org-type members are left out, so only individual users get a presence query.
            if (!member.isOrgType()) {
                list.add(member);
            }
        }
        if (presenter != null) {
            presenter.queryPresence(list);
        }
    }

    @Override
    public void showMembers(List<BoardUserGroup> members, int count) {
        // The adapter gets the presenter's current presence map together with the new list, so
        // rows can show any state that is already known.
        adapter.updateMembers(members, presenter.getPresenceMap());
        CharSequence title;
        // A guest on a user board sees the count labelled as viewers; every other case uses the
        // members label.
        if (isGuest && userBinder.isUserBoard()) {
            title = ApplicationDelegate.getFormattedString(R.string.Viewers_x, count);
        } else {
            title = ApplicationDelegate.getFormattedString(R.string.Members_x, count);
        }
        toolbar.setTitle(title);
        // Posting waits until the RecyclerView has laid out the new data, so the visible positions
        // match the updated list.
        recyclerView.post(ConversationMembersFragment.this::queryVisiblePresence);
    }

    @Override
    public void showInviteSentMessage() {
        UIDeviceHelper.showLongToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    @Override
    public void onMembersChanged(List<? extends User> members) {
        if (adapter != null) {
            // Redraws every row from the data the adapter already holds.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showErrorDialog(int errorCode, DialogInterface.OnClickListener listener) {
        // 3000 is reported for a missing network connection
        boolean reasonIsNetwork = errorCode == 3000;
        // The Retry button runs the caller's listener; Dismiss just closes the dialog.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(reasonIsNetwork ? R.string.No_internet_connection : R.string.Something_went_wrong)
                .setMessage(reasonIsNetwork ? R.string.Please_try_again_once_you_have_a_network_connection :
                        R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.Retry, listener)
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    private void showCannotRemoveDialog() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.Cannot_remove_assignee)
                .setMessage(R.string.Before_removing_please_reassign_their_pending_actions_to_another_one)
                .setPositiveButton(R.string.Dismiss, null)
                .show();
    }
    
    /**
     * Once the presenter has loaded the member list, management rights are checked against its
     * board; before that they come from the UserBinder rebuilt from the arguments.
     */
    private boolean canManageMembers() {
        if (presenter.isMemberListLoaded()) {
            return BinderUtil.canManageBoard(presenter.getBinderQuery());
        } else {
            return BinderUtil.canManageBinder(userBinder);
        }
    }
    /**
     * Transferring ownership only records the member as the presenter's assignee.
     */
    private void onAssignClick(BoardUserGroup member) {
        presenter.setAssignee(member);
    }

    /**
     * Host callbacks for actions this fragment does not handle itself; they are registered with
     * setMembersListener.
     */
    public interface MembersListener {
        void onResendInvitation(BoardUserGroup boardUserGroup);

        void onMembersInvited(List<BoardUserGroup> members);

        void onReassignActions(BoardUserGroup member);

        void onViewMembers(BoardUserGroup member);
    }
}
