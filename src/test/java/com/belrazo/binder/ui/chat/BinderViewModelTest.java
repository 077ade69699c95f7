package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import app.binder.BinderInteractor;
import app.chat.TestAccount;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.update.TracerManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C01: opening a workspace subscribes its board (SUBSCRIBE_BOARD) and lists its members. */
@RunWith(RobolectricTestRunner.class)
public class BinderViewModelTest {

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
        assertEquals(1, members.size());
        assertEquals(TracerManager.getTracer().getUserId(), members.get(0).getUserId());
        assertEquals(members, model.getCreatedMembers().getValue());
    }
}
