/*
 * Lists the user's relations, each paired with a conversation, and shows either the active or the
 * archived ones. onViewCreated sets up the toolbar, adapter and call interactor, then registers
 * with the user directory before the first reload. Every directory event, and every change to a
 * conversation's status, rebuilds the whole list through reload. The call button hands off to
 * MeetActionUtils with this fragment as its callbacks. The callbacks below show a progress HUD
 * while loading, and onStatusLoaded opens the audio call screen for the peer. onDestroyView
 * unregisters the listener and resets the interactor.
 */
package com.belrazo.mepsdk.dashboard;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.actionitem.ActionItemCallbacks;
import app.actionitem.BinderEntry;
import app.actionitem.BinderListPresenter;
import app.binder.MyProfileInteractorImpl;
import app.binder.UserRelationInteractorImpl;
import app.chat.list.MeetActionUtils;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.collab.RepositoryListener;
import app.collab.UserDirectory;
import app.common.AppConfig;
import app.core.ParcelableUser;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.model.UserRelation;
import app.mvp.MxFragment;
import app.update.TracerManager;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.util.Log;

/**
 * The whole "Your Team" list that the dashboard's team card ("View more") and the client's archived
 * screen open: every relation of the user with its direct conversation, in the dashboard's order.
 * With arg_ket_is_archived_model the relations whose conversation is archived (hidden) are listed
 * instead of the active ones. A tap opens the relation's chat; the call button starts an audio call.
 */
public class YourTeamFragment extends MxFragment implements TeamMemberAdapter.OnMemberClickListener,
        ActionItemCallbacks, RepositoryListener<UserRelation> {
    private static final String TAG = "YourTeamFragment";

    private TeamMemberAdapter adapter;
    /**
     * reload shows either this list or emptyView, never both.
     */
    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * Source of the relations and of the change events; registered in onViewCreated and
     * unregistered in onDestroyView.
     */
    private UserDirectory userDirectory;
    private ConversationManager conversationManager;
    /**
     * Created for each view and handed to the audio-call helper; reset and cleared when the view
     * is destroyed.
     */
    private UserRelationInteractorImpl relationInteractor;

    private boolean isArchivedMode() {
        // Read from the arguments on each call; with no arguments or no key, the screen is in
        // active mode.
        return getArguments() != null && getArguments().getBoolean("arg_ket_is_archived_model", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_team_member_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.team_members_list_toolbar);
        // Only an AppCompatActivity host gets the toolbar as its action bar, with the Up arrow and
        // options menu. Any other host still gets the title but no Up handling.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            setHasOptionsMenu(true);
        }
        // The org's own label for the section wins, as on the dashboard's card.
        String label = AppConfig.getSectionLabel("team");
        // An empty label counts as none and falls through to the display-mode titles.
        if (label != null && !label.isEmpty()) {
            toolbar.setTitle(label);
        } else if ("your_rm".equals(MepCoreManager.getInstance().getUserManager().getGroup().getTeamDisplayMode())) {
            toolbar.setTitle(R.string.Your_RM);
        } else {
            toolbar.setTitle(R.string.Your_Team);
        }

        emptyView = view.findViewById(R.id.layout_empty);
        recyclerView = view.findViewById(R.id.recyclerView_team_members);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TeamMemberAdapter(requireContext(), this, TeamMemberAdapter.ViewStyle.NORMAL);
        recyclerView.setAdapter(adapter);

        relationInteractor = new UserRelationInteractorImpl();
        relationInteractor.init(TracerManager.getTracer(), null);
        userDirectory = MepCoreManager.getInstance().getUserDirectory();
        conversationManager = MepCoreManager.getInstance().getConversationManager();
        // Registered before the first reload, so any directory change after it triggers another
        // rebuild.
        userDirectory.addItemListener(this);
        reload();
    }

    @Override
    public void onDestroyView() {
        if (userDirectory != null) {
            userDirectory.removeItemListener(this);
        }
        if (relationInteractor != null) {
            relationInteractor.reset();
            relationInteractor = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow behaves exactly like the system Back.
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One entry per relation that is not blocked, with its own direct conversation (or the group
     * conversation it shares with the user), sorted as the dashboard sorts its first three.
     */
    private void reload() {
        // The list is rebuilt from scratch on every call.
        List<BinderEntry> entries = new ArrayList<>();
        List<UserRelation> relations = userDirectory.getAllItems();
        boolean archived = isArchivedMode();
        if (relations != null) {
            for (UserRelation relation : relations) {
                // Blocked relations are left out in both modes.
                if (relation.isBlocked()) {
                    continue;
                }
                BinderEntry entry = new BinderEntry();
                entry.setUser(relation);
                // The owned direct conversation wins; the shared group conversation is only a
                // fallback, and the binder may stay null.
                UserBinder binder = conversationManager.getOwnedBoard(relation.getUserId());
                if (binder == null) {
                    binder = conversationManager.findGroupBoard(relation.getUserId());
                }
                entry.setBinder(binder);
                // A relation without a conversation yet counts as active, like on the dashboard.
                boolean hidden = binder != null && binder.isHidden();
                // For example, in active mode (archived false) a hidden binder gives hidden true
                // and is skipped. A relation with no binder gives hidden false and is listed in
                // active mode only.
                if (hidden == archived) {
                    entries.add(entry);
                }
            }
        }
        // Sorted after filtering, so only the kept entries are ordered.
        BinderListPresenter.sortEntries(entries);
        Log.d(TAG, "reload: archived={}, entries={}", archived, entries.size());
        adapter.setMembers(entries);
        // With zero entries the empty view is VISIBLE and the list GONE; otherwise the reverse.
        emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onMemberClick(@NonNull UserRelation relation) {
        // The online value is not used. The chat opens from inside the callback, and the isAdded
        // check skips the launch if the fragment is detached by then.
        MyProfileInteractorImpl.getInstance().observeOnline(isOnline -> {
            if (isAdded()) {
                OpenChat.ChatActivity.launch(requireActivity(), OpenChat.ChatActivity.newIntent(requireActivity(), relation));
            }
            return null;
        });
    }

    @Override
    public void onCallClick(@Nullable UserBinder binder, @Nullable UserRelation relation) {
        // This fragment is passed both as the host and as the ActionItemCallbacks whose methods
        // below handle the outcome.
        MeetActionUtils.handleStartAudioCall(binder, relation, this, this, relationInteractor);
    }

    @Override
    public void onStatusLoaded(BoardUserGroup peer) {
        // Without peer info no call screen is opened.
        if (peer == null) {
            Log.w(TAG, "onStatusLoaded: no peer info!");
            return;
        }
        Bundle b = new Bundle();
        // The peer is wrapped as a ParcelableUser under "call_peer_user" for the audio call
        // screen.
        b.putParcelable("call_peer_user", new ParcelableUser(peer));
        Navigator.navigateToAudioCall(getContext(), null, b);
    }

    @Override
    public void onItemStatusChanged(UserBinder item, BoardUserGroup group) {
        // The filter depends on each binder's hidden flag, so a binder status change rebuilds the
        // list.
        reload();
    }

    @Override
    public void onLoadStarted() {
        // Shown while loading; onLoadFinished removes it through hideFloatingView.
        ProgressHudManager.showMessage(getActivity(), getString(R.string.Connecting));
    }

    @Override
    public void onLoadFinished() {
        hideFloatingView();
    }

    @Override
    public void onItemsLoaded(Collection<UserRelation> items) {
        // Each directory event rebuilds the whole list; which items changed is not used.
        reload();
    }

    @Override
    public void onItemsUpdated(Collection<UserRelation> items) {
        reload();
    }

    @Override
    public void onItemsCreated(Collection<UserRelation> items) {
        reload();
    }

    @Override
    public void onItemsDeleted(Collection<UserRelation> items) {
        reload();
    }
}
