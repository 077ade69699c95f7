/*
 * Builds two workspaces for the signed-in test account, invites an outside email only to the
 * first, and then hands the invitee's member record to SharedConversationsPresenterImpl. The
 * anonymous view collects what showConversations delivers and turns any showError into a failure.
 * The check that exactly the first workspace appears therefore covers both the server's reply and
 * what the presenter passes on.
 */
package app.conversations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.binder.BinderInteractor;
import app.chat.TestAccount;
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

/**
 * A person's profile lists the conversations the signed-in user shares with that person
 * (RETRIEVE_SHARED_BOARDS), not the others.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedConversationsPresenterImplTest {

    @After
    public void signOut() {
        TestAccount.signOut();
    }

    @Test
    public void listsOnlyTheConversationsSharedWithThatPerson() throws Exception {
        TestAccount.signIn();
        UserBinder shared = TestAccount.newWorkspace("Shared plan");
        // Not shared with the invitee, so it must not be listed.
        TestAccount.newWorkspace("Private notes");
        BinderInteractor binder = new BinderInteractor();
        // Loads the binder so that inviteUsersWithFlags acts on it and getBinder can list its
        // members after idle.
        binder.fetchBinderById(shared.getBoardId(), null);
        TestAccount.idle();
        Invitees invitees = new Invitees();
        invitees.setEmails(List.of("sam.lee@example.com"));
        // 200 is the access type sent with the invite; the boolean flags are passed as they stand.
        binder.inviteUsersWithFlags(invitees, 200, null, false, false, true, TestAccount.collect(new ArrayList<>()));
        TestAccount.idle();
        BoardUserGroup sam = null;
        // Keeps the last member whose user id differs from the signed-in user's; with the owner
        // and one invitee, that member is the invitee.
        for (BoardUserGroup m : binder.getBinder().getMembers()) {
            if (!TracerManager.getTracer().getUserId().equals(m.getUserId())) {
                sam = m;
            }
        }
        assertNotNull(sam);

        List<UserBinder> shown = new ArrayList<>();
        SharedConversationsPresenterImpl presenter = new SharedConversationsPresenterImpl();
        presenter.setUser(sam);
        presenter.attachView(new SharedConversationsView() {
            @Override
            public void showError(int errorCode, String error) {
                // Throwing here makes an error reply fail the test, instead of leaving shown empty
                // and failing later with a less clear message.
                throw new AssertionError("error " + errorCode + " " + error);
            }

            @Override
            public void showConversations(List<UserBinder> chats) {
                shown.addAll(chats);
            }

            @Override
            public void showToast(String message) {
            }

            @Override
            public void ensureFloatView() {
            }

            @Override
            public void hideFloatingView() {
            }
        });
        // Lets the request started by attachView complete before shown is read.
        TestAccount.idle();
        assertEquals(1, shown.size());
        assertEquals(shared.getBoardId(), shown.get(0).getBoardId());
    }
}
