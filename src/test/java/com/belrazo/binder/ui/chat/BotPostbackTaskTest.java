/*
 * Posts a plain text message into a new workspace through BinderFeedsInteractor, runs
 * BotPostbackTask on that message with a button title, payload and token, and then subscribes to
 * all feeds to find the reply. The inner View implements MxView and records in progressHidden that
 * the task called hideFloatingView. The reply is found by its text, and its custom data is parsed
 * as JSON to read the postback fields.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.binder.BinderFeedsInteractor;
import app.chat.TestAccount;
import app.model.Board;
import app.model.Feed;
import app.model.Feed2;
import app.model.UserBinder;
import app.mvp.MxView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tapping a bot message's postback button answers in the workspace with the button title,
 * carrying the payload and the message token for the bot (CREATE_COMMENT custom_data).
 */
@RunWith(RobolectricTestRunner.class)
public class BotPostbackTaskTest {

    /**
     * Set only by View.hideFloatingView; JUnit builds a new instance per test, so it starts false.
     */
    private boolean progressHidden;

    @After
    public void signOut() {
        TestAccount.signOut();
    }

    @Test
    public void answersWithTheButtonTitleAndPostback() throws Exception {
        TestAccount.signIn();
        UserBinder workspace = TestAccount.newWorkspace("Bot chat");
        Board board = new Board();
        board.setObjectId(workspace.getBoardId());
        BinderFeedsInteractor feeds = new BinderFeedsInteractor();
        // The board object carries only the workspace's id, which is what ties the interactor to
        // that workspace.
        feeds.attach(board, null);
        List<Feed2> sent = new ArrayList<>();
        feeds.sendSimpleTextMessage("Pick a slot", null, null, null, null, false, null, TestAccount.collect(sent));
        TestAccount.idle();

        // The message just sent is the one whose button is tapped; idling lets the task finish
        // before progressHidden is checked.
        new BotPostbackTask(sent.get(0), "Tuesday", "slot_2", "tok-1", null, new View()).execute();
        TestAccount.idle();
        assertTrue(progressHidden);

        List<Collection<Feed2>> all = new ArrayList<>();
        feeds.subscribeAllFeeds(TestAccount.collect(all));
        TestAccount.idle();
        Feed reply = null;
        // Only the first delivery of the subscription is scanned; the last comment with text
        // "Tuesday" wins, and none leaves reply null for the assertion.
        for (Feed2 feed : all.get(0)) {
            Feed comment = feed.getBoardComment();
            if (comment != null && "Tuesday".equals(comment.getText())) {
                reply = comment;
            }
        }
        assertNotNull(reply);
        // The reply's custom data is a JSON object whose "postback" member carries the button's
        // payload and the message token.
        JSONObject postback = new JSONObject(reply.getCustomData()).getJSONObject("postback");
        assertEquals("slot_2", postback.getString("payload"));
        assertEquals("tok-1", postback.getString("message_token"));
    }

    private class View implements MxView {
        @Override
        public void showToast(String message) {
        }

        /**
         * Toasts and showing the floating view are ignored; only hiding is recorded.
         */
        @Override
        public void ensureFloatView() {
        }

        @Override
        public void hideFloatingView() {
            progressHidden = true;
        }
    }
}
