/*
 * Runs the pin list presenter against the test account's workspace. A text message is sent through
 * BinderFeedsInteractor and pinned through PinRepository; ConversationPresenter is then given the
 * board id and a recording view. The inner View class writes into the test's fields, so the
 * assertions read what the presenter pushed: setItems replaces shown, appendItems adds to it,
 * removeItems fills removed, and onBookmarkRemoved sets unpinned. TestAccount.idle runs after each
 * asynchronous step so its callbacks have landed before the next step reads them.
 */
package app.conversation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.binder.BinderFeedsInteractor;
import app.chat.TestAccount;
import app.collab.PinRepository;
import app.model.Board;
import app.model.Feed2;
import app.model.FeedReference;
import app.model.UserBinder;
import app.update.TracerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pinned list of a workspace shows a pinned message (CREATE_PIN) and loses it when unpinned (DELETE_PIN). */
@RunWith(RobolectricTestRunner.class)
public class ConversationPresenterTest {

    /**
     * Not final, because setItems swaps in the presenter's own list instead of adding to this one.
     */
    private List<FeedReference> shown = new ArrayList<>();
    /**
     * Collects the items the presenter asks the view to drop; it is compared with shown after the
     * unpin.
     */
    private final List<FeedReference> removed = new ArrayList<>();
    private boolean unpinned;

    /**
     * Signs out after each test so the next one starts from a fresh sign-in.
     */
    @After
    public void signOut() {
        TestAccount.signOut();
    }

    @Test
    public void listsAPinnedMessageUntilItIsUnpinned() throws Exception {
        TestAccount.signIn();
        UserBinder workspace = TestAccount.newWorkspace("Pins");
        Board board = new Board();
        board.setObjectId(workspace.getBoardId());
        BinderFeedsInteractor feeds = new BinderFeedsInteractor();
        // attach is given a Board that carries only the workspace's object id; the second argument
        // is null.
        feeds.attach(board, null);
        List<Feed2> sent = new ArrayList<>();
        // Only the text and the callback are supplied; the collector fills sent, so the message's
        // id can be read once idle has run.
        feeds.sendSimpleTextMessage("Agenda for Monday", null, null, null, null, false, null, TestAccount.collect(sent));
        TestAccount.idle();
        // get(0) relies on the callback having delivered the sent message during idle; an empty
        // list throws here.
        String feedId = sent.get(0).getId();
        // true pins the message; its result list is not checked.
        new PinRepository(TracerManager.getTracer(), workspace.getBoardId())
                .updatePinStatus2("feed", feedId, true, TestAccount.collect(new ArrayList<>()));
        TestAccount.idle();

        ConversationPresenter presenter = new ConversationPresenter();
        presenter.setData(workspace.getBoardId());
        // attachView starts the load, so setData must come first for the presenter to know which
        // board to read.
        presenter.attachView(new View());
        TestAccount.idle();
        assertEquals(1, shown.size());
        assertEquals(feedId, shown.get(0).getBaseObject());

        presenter.removeBookmark("feed", feedId);
        TestAccount.idle();
        assertTrue(unpinned);
        // Equal lists mean the items the presenter removed are exactly the ones it had shown,
        // which here is the single pinned message.
        assertEquals(shown, removed);
    }

    private class View implements PinListView {
        @Override
        public void appendItems(Collection<FeedReference> items) {
            shown.addAll(items);
        }

        @Override
        public void setItems(List<FeedReference> items) {
            shown = items;
        }

        @Override
        public void removeItems(Collection<FeedReference> items) {
            removed.addAll(items);
        }

        @Override
        public void onItemsRemoved(Collection<FeedReference> items) {
        }

        @Override
        public void onBookmarkRemoved() {
            unpinned = true;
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
    }
}
