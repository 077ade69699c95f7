package reaction;

import static org.junit.Assert.assertEquals;

import app.binder.BinderFeedsInteractor;
import app.chat.TestAccount;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.Feed2;
import app.model.UserBinder;
import app.update.TracerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * C04: a message gets a reaction (FEED_SET_REACTION), and the list of who reacted with it shows the
 * workspace members whose user ids the reaction names.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactionViewModelTest {

    @After
    public void signOut() {
        TestAccount.signOut();
    }

    @Test
    public void listsTheMembersWhoReacted() throws Exception {
        TestAccount.signIn();
        UserBinder workspace = TestAccount.newWorkspace("Reactions");
        Board board = new Board();
        board.setObjectId(workspace.getBoardId());
        BinderFeedsInteractor feeds = new BinderFeedsInteractor();
        feeds.attach(board, null);
        List<Feed2> sent = new ArrayList<>();
        feeds.sendSimpleTextMessage("Hello", null, null, null, null, false, null, TestAccount.collect(sent));
        TestAccount.idle();
        assertEquals(1, sent.size());
        List<Void> done = new ArrayList<>();
        feeds.updateReactions(sent.get(0), "\uD83D\uDC4D", false, TestAccount.collect(done));
        TestAccount.idle();

        List<Feed2.Reaction> reactions = sent.get(0).getAllReactions();
        assertEquals(1, reactions.size());
        List<String> userIds = new ArrayList<>();
        for (Feed2.Reaction r : reactions) {
            userIds.add(r.actorUserId);
        }
        ReactionViewModel model = new ReactionViewModel();
        model.loadUsers(workspace.getBoardId(), userIds);
        TestAccount.idle();
        List<BoardUserGroup> users = model.getUsers().getValue();
        assertEquals(1, users.size());
        assertEquals(TracerManager.getTracer().getUserId(), users.get(0).getUserId());
    }
}
