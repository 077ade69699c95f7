package app.todo;

import static org.junit.Assert.assertEquals;

import app.chat.TestAccount;
import app.model.Task2;
import app.model.UserBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Creating a to-do: the to-do is created in the workspace (CREATE_TODO), its note and due date
 * are saved afterwards (UPDATE_TODO), and the create screen closes once, after both have answered.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoCreatePresenterTest {

    @After
    public void signOut() {
        // Runs after every test, even a failing one, so the next test can sign in from scratch.
        TestAccount.signOut();
    }

    @Test
    public void createsTheTodoThenSavesItsFieldsAndClosesTheScreen() throws IOException {
        TestAccount.signIn();
        UserBinder workspace = TestAccount.newWorkspace("Launch");
        TodoCreatePresenter presenter = new TodoCreatePresenter();
        presenter.setData(workspace);
        ClosingView view = new ClosingView();
        presenter.attachView(view);

        // 24L * 60 * 60 * 1000 = 86,400,000 ms, so the due date is one day ahead; it is compared
        // exactly below, so it must come back unchanged.
        long due = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
        List<Task2> created = new ArrayList<>();
        // The trailing arguments are left null, zero or false; the asserts rely on collect putting
        // each created task into the list.
        presenter.addTodo("Send the contract", "The signed copy", false, due, null, 0, null, 0, 0, false,
                TestAccount.collect(created));
        // Without idling, the asynchronous work may not have answered yet, and the list and close
        // count would still be empty.
        TestAccount.idle();

        assertEquals(1, created.size());
        Task2 todo = created.get(0);
        assertEquals("Send the contract", todo.getTitle());
        assertEquals("The signed copy", todo.getNote());
        assertEquals(due, todo.getDueDate());
        // Exactly one close: zero or two would both fail here.
        assertEquals(1, view.closed);
    }

    /**
     * Only onClose is recorded; the other callbacks are ignored.
     */
    private static final class ClosingView implements TodoCreateView {
        int closed;

        @Override
        public void onClose() {
            closed++;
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
