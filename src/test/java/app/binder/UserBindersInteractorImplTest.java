package app.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;

import app.chat.TestAccount;
import app.model.UserBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starting a workspace: CREATE_BOARD through the binder interactor, then finding the user's
 * binder of the new board again (QUERY_USERBOARDS), and no binder for a board the user is not in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserBindersInteractorImplTest {

    /** The stand-in core lives for the whole test JVM: sign out so later tests start signed out. */
    @After
    public void signOut() {
        TestAccount.signOut();
    }

    @Test
    public void createsAWorkspaceAndFindsItByItsBoardId() throws IOException {
        TestAccount.signIn();
        TransactionManager binders = new UserBindersInteractorImpl();
        List<UserBinder> created = new ArrayList<>();
        binders.createBinder("Project X", TestAccount.collect(created));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, created.size());
        String boardId = created.get(0).getBoardId();
        assertFalse(TextUtils.isEmpty(boardId));

        List<UserBinder> found = new ArrayList<>();
        binders.queryBinder(boardId, TestAccount.collect(found));
        binders.queryBinder("no-such-board", TestAccount.collect(found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, found.size());
        assertEquals(created.get(0).getId(), found.get(0).getId());
        assertNull(found.get(1));
    }
}
