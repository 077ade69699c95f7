package app.globalsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.binder.BinderFeedsInteractor;
import app.binder.SearchService;
import app.binder.UserMeetsInteractor;
import app.chat.TestAccount;
import app.model.Activity2;
import app.model.Board;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.core.Core;

/**
 * A search (GLOBAL_SEARCH) finds the workspaces whose name and the messages whose text hold the
 * keyword, whatever its case, and nothing else, and the meetings whose agenda holds it; filtered by workspaces or creators, only theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPresenterImplTest {

    /**
     * Every item the presenter delivers, through showResults or appendResults alike, so one
     * search's results pile up here until cleared.
     */
    private final List<SearchService.SearchItem> shown = new ArrayList<>();
    /**
     * Each query the presenter echoes through showQuery, used to check that the keyword reaches
     * the view with its case unchanged.
     */
    private final List<String> queries = new ArrayList<>();

    @After
    public void signOut() {
        TestAccount.signOut();
    }

    @Test
    public void findsWorkspacesAndMessagesByKeyword() throws Exception {
        TestAccount.signIn();
        UserBinder audit = TestAccount.newWorkspace("Harbor Audit");
        UserBinder other = TestAccount.newWorkspace("Kick-off");
        Board board = new Board();
        // Wraps the Kick-off workspace's board id so the feeds interactor posts its messages
        // there.
        board.setObjectId(other.getBoardId());
        BinderFeedsInteractor feeds = new BinderFeedsInteractor();
        feeds.attach(board, null);
        feeds.sendSimpleTextMessage("The audit checklist is attached", null, null, null, null, false, null,
                TestAccount.collect(new ArrayList<>()));
        // A message without the keyword, which the search must leave out.
        feeds.sendSimpleTextMessage("Lunch at noon", null, null, null, null, false, null,
                TestAccount.collect(new ArrayList<>()));
        TestAccount.idle();

        SearchPresenterImpl presenter = new SearchPresenterImpl();
        presenter.setData(null);
        presenter.attachView(new View());
        // An uppercase keyword, scope "all", no filters: the hits are the Harbor Audit workspace
        // (user_board) and the checklist message in Kick-off (comment), so two in all.
        presenter.search("AUDIT", "all", null, null, null, false);
        TestAccount.idle();

        assertEquals(List.of("AUDIT"), queries);
        assertEquals(2, shown.size());
        List<String> found = new ArrayList<>();
        for (SearchService.SearchItem item : shown) {
            found.add(item.getType() + " " + item.getBoardId());
        }
        assertTrue(found.toString(), found.contains("user_board " + audit.getBoardId()));
        assertTrue(found.toString(), found.contains("comment " + other.getBoardId()));

        // The Meetings tab asks for "meeting": the meeting whose agenda holds the word, as the user's meet.
        long start = System.currentTimeMillis() + 3600_000L;
        // The meet starts an hour ahead (3,600,000 ms) and lasts half an hour (1,800,000 ms); only
        // its agenda, not its name, holds the keyword.
        new UserMeetsInteractor().scheduleMeet2("Quarter close", start, start + 1800_000L, "UTC", null,
                "Walk through the audit", false, null, 0, false, false, false, 0, null, false, null, null, null);
        TestAccount.idle();
        // Cleared so only the meeting search's results are counted.
        shown.clear();
        presenter.search("audit", "meeting", null, null, null, false);
        TestAccount.idle();
        assertEquals(1, shown.size());
        assertEquals("session", shown.get(0).getType());
        assertEquals("Quarter close", ((UserBinder) shown.get(0).toEntity()).getDisplayName());
    }

    @Test
    public void answersOnlyTheWorkspacesAndCreatorsFilteredBy() throws Exception {
        TestAccount.signIn();
        // Harbor is shared with Leo, so he can post there; Dock has only the signed-in user.
        String harbor = TestAccount.newWorkspaceWith("Harbor", "leo.marsh@example.com").getBoardId();
        String dock = TestAccount.newWorkspace("Dock").getBoardId();
        for (String board : List.of(harbor, dock)) {
            // The signed-in user posts the same ledger note into both workspaces, sending as her
            // own email.
            Core.get().sendAs(Core.get().stringValue(Core.get().signedInUser(), "", "email"), "{\"type\":\"CREATE_COMMENT\","
                    + "\"request_id\":\"q01\",\"object_id\":\"" + board + "\",\"data\":{\"text\":\"Ledger notes\"}}");
        }
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"q01l\",\"object_id\":\""
                + harbor + "\",\"data\":{\"text\":\"Ledger from Leo\"}}");
        // Takes Harbor's second member as Leo and uses that user id as the creator filter.
        String leo = Core.get().stringValue(harbor, Core.get().arrayValue(harbor, "", "users")[1], "user_id");
        SearchPresenterImpl presenter = new SearchPresenterImpl();
        presenter.setData(null);
        presenter.attachView(new View());

        // Filtered by a workspace, then by a creator (Leo), the search answers only what was made there, by him.
        presenter.search("ledger", "all", List.of(dock), null, null, false);
        TestAccount.idle();
        // Both workspaces hold her ledger note, but the Dock filter leaves only Dock's.
        assertEquals(1, shown.size());
        assertEquals(dock, shown.get(0).getBoardId());
        shown.clear();
        // Filtered by Leo, her two notes drop out and only his Harbor message remains.
        presenter.search("ledger", "all", null, List.of(leo), null, false);
        TestAccount.idle();
        assertEquals(1, shown.size());
        assertEquals(harbor, shown.get(0).getBoardId());
    }

    /**
     * Recording view: results and echoed queries go to the test's lists, a load error fails the
     * test, the other callbacks do nothing.
     */
    private class View implements SearchView2 {
        @Override
        public void showLoadError() {
            throw new AssertionError("search failed");
        }

        @Override
        public void showResults(List<SearchService.SearchItem> items) {
            shown.addAll(items);
        }

        @Override
        public void appendResults(List<SearchService.SearchItem> items) {
            // Later pages count like the first, since the checks compare totals.
            shown.addAll(items);
        }

        @Override
        public void showQuery(String query) {
            queries.add(query);
        }

        @Override
        public void showBinderInfo(Activity2 activity) {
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
