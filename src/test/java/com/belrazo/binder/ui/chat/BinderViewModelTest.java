/*
 * Exercises BinderViewModel against a signed-in test account: each test creates workspaces, lets
 * the asynchronous work finish with TestAccount.idle(), and then reads the model's LiveData
 * values. The second test first uses a BinderInteractor on one workspace to invite an email
 * address, takes the user id the invite produced from that workspace's members, and then has the
 * model invite that user into a second workspace.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import app.binder.BinderInteractor;
import app.chat.TestAccount;
import app.chatdata.Resource;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.update.TracerManager;
import flow.Invitees;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opening a workspace subscribes its board (SUBSCRIBE_BOARD) and lists its members; inviting a
 * user (BOARD_INVITE user_ids) adds them to the open workspace's members.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderViewModelTest {

    /**
     * Runs after every test, failed or not, so each test starts signed out and signs in itself.
     */
    @After
    public void signOut() {
        TestAccount.signOut();
    }

    @Test
    public void openingAWorkspaceListsItsMembers() throws Exception {
        TestAccount.signIn();
        UserBinder workspace = TestAccount.newWorkspace("Kick-off");
        BinderViewModel model = new BinderViewModel(RuntimeEnvironment.getApplication(), new BinderInteractor());
        model.observeBinder(workspace.getBoardId());
        TestAccount.idle();
        List<BoardUserGroup> members = model.getAllMembers().getValue();
        // A fresh workspace has only its creator, so the list holds one member, the signed-in
        // user.
        assertEquals(1, members.size());
        assertEquals(TracerManager.getTracer().getUserId(), members.get(0).getUserId());
        // List equality compares elements in order, so the created members must be the same single
        // entry.
        assertEquals(members, model.getCreatedMembers().getValue());
    }

    @Test
    public void invitingAUserAddsThemToTheMembers() throws Exception {
        TestAccount.signIn();
        UserBinder first = TestAccount.newWorkspace("Team");
        BinderInteractor binder = new BinderInteractor();
        // The workspace is fetched and idled first so that getBinder() below has its members
        // loaded.
        binder.fetchBinderById(first.getBoardId(), null);
        TestAccount.idle();
        Invitees invitees = new Invitees();
        invitees.setEmails(List.of("sam.lee@example.com"));
        binder.inviteUsersWithFlags(invitees, 200, null, false, false, true, TestAccount.collect(new ArrayList<>()));
        TestAccount.idle();
        // Keeps the last member whose id differs from the signed-in user's; with one invitee that
        // is the invited address, and with none sam stays null and the later assertions fail.
        String sam = null;
        for (BoardUserGroup m : binder.getBinder().getMembers()) {
            if (!TracerManager.getTracer().getUserId().equals(m.getUserId())) {
                sam = m.getUserId();
            }
        }

        UserBinder second = TestAccount.newWorkspace("Second");
        BinderViewModel model = new BinderViewModel(RuntimeEnvironment.getApplication(), new BinderInteractor());
        model.observeBinder(second.getBoardId());
        TestAccount.idle();
        model.inviteBackupUser(sam);
        TestAccount.idle();
        assertEquals(Resource.ResourceStatus.COMPLETED, model.getInviteStatus().getValue().getStatus());
        List<BoardUserGroup> added = model.getAllMembers().getValue();
        // After the invite the list holds one entry, the invited user, not the creator seen in the
        // first test.
        assertEquals(1, added.size());
        assertEquals(sam, added.get(0).getUserId());
    }
}
