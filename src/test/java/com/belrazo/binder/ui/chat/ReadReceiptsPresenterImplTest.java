package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import app.binder.BinderFeedsInteractor;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.chat.TestAccount;
import app.model.Board;
import app.model.Feed2;
import app.model.UserBinder;
import app.update.TracerManager;
import flow.Invitees;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C05: the read receipts of a message (GET_COMMENT_ROSTER): its sender has read it, a new member not yet. */
@RunWith(RobolectricTestRunner.class)
public class ReadReceiptsPresenterImplTest {

    @After
    public void signOut() {
        TestAccount.signOut();
    }

    @Test
    public void showsWhoHasReadAMessage() throws Exception {
        TestAccount.signIn();
        UserBinder workspace = TestAccount.newWorkspace("Receipts");
        Board board = new Board();
        board.setObjectId(workspace.getBoardId());
        BinderFeedsInteractor feeds = new BinderFeedsInteractor();
        feeds.attach(board, null);
        List<Feed2> sent = new ArrayList<>();
        feeds.sendSimpleTextMessage("Please review", null, null, null, null, false, null, TestAccount.collect(sent));
        BinderInteractor binder = new BinderInteractor();
        binder.fetchBinderById(workspace.getBoardId(), null);
        TestAccount.idle();
        Invitees invitees = new Invitees();
        invitees.setEmails(List.of("sam.lee@example.com"));
        binder.inviteUsersWithFlags(invitees, 200, null, false, false, true, TestAccount.collect(new ArrayList<>()));
        TestAccount.idle();

        List<BinderService.ItemState> receipts = new ArrayList<>();
        ReadReceiptsPresenterImpl presenter = new ReadReceiptsPresenterImpl();
        presenter.setData(board);
        presenter.attachView(new ReadReceiptsView() {
            @Override
            public void onReceiptChanged(BinderService.ItemState receipt) {
            }

            @Override
            public void showReceipts(List<BinderService.ItemState> list) {
                receipts.addAll(list);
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
        presenter.loadReceipts(sent.get(0));
        TestAccount.idle();

        Map<String, Boolean> read = new HashMap<>();
        for (BinderService.ItemState receipt : receipts) {
            read.put(receipt.item.getUserId(), receipt.isPinned);
        }
        assertEquals(2, read.size());
        assertEquals(Boolean.TRUE, read.remove(TracerManager.getTracer().getUserId()));
        assertEquals(Boolean.FALSE, read.values().iterator().next());
    }
}
