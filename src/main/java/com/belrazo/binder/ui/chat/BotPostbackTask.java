package com.belrazo.binder.ui.chat;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.binder.BinderFeedInteractor;
import app.binder.BinderFeedsInteractor;
import app.binder.ResultCallback2;
import app.model.Board;
import app.model.Feed2;
import app.mvp.MxView;

import com.belrazo.util.Log;

/**
 * Sends the postback of a bot message's button (an MxButton of type "bot_postback") to the bot: the
 * button title goes to the message's binder as the user's reply, and the button payload and the
 * message token travel with it as its custom data, which is what the bot reads. The caller shows
 * the float view before execute(); the task hides it when the server answers.
 */
public class BotPostbackTask {
    private static final String TAG = "BotPostbackTask";

    private final Feed2 feed;
    private final String title;
    private final String payload;
    private final String messageToken;
    private final String domain;
    private final MxView view;

    /**
     * @param feed         the bot message the button belongs to
     * @param title        the button title (sent as the reply text)
     * @param payload      the button's postback payload
     * @param messageToken the token of the bot message
     * @param domain       the server domain the postback is sent from
     * @param view         the screen whose float view is hidden when done (may be null)
     */
    public BotPostbackTask(Feed2 feed, String title, String payload, String messageToken, String domain, MxView view) {
        this.feed = feed;
        this.title = title;
        this.payload = payload;
        this.messageToken = messageToken;
        this.domain = domain;
        this.view = view;
    }

    public void execute() {
        if (feed == null) {
            hideProgress();
            return;
        }
        // The reply needs a text: a button without a title answers with its payload.
        String text = !TextUtils.isEmpty(title) ? title : payload;
        if (TextUtils.isEmpty(text)) {
            Log.w(TAG, "execute: button has neither title nor payload");
            hideProgress();
            return;
        }

        Board binder = new Board();
        binder.setObjectId(feed.getObjectId());
        final BinderFeedInteractor interactor = new BinderFeedsInteractor();
        interactor.attach(binder, null);
        interactor.sendTextMessage(text, null, null, null, null, null, null, buildPostback(), false, null,
                new ResultCallback2<Feed2>() {
                    @Override
                    public void onResult(Feed2 result) {
                        Log.i(TAG, "execute: postback sent, feed={}", result);
                        interactor.cleanup();
                        hideProgress();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "execute: errorCode={}, message={}", errorCode, message);
                        interactor.cleanup();
                        hideProgress();
                    }
                });
    }

    /**
     * The custom data of the reply: {"postback": {"payload", "message_token", "feed_sequence",
     * "domain"}}.
     */
    String buildPostback() {
        JSONObject postback = new JSONObject();
        JSONObject root = new JSONObject();
        try {
            postback.put("payload", payload == null ? "" : payload);
            if (!TextUtils.isEmpty(messageToken)) {
                postback.put("message_token", messageToken);
            }
            postback.put("feed_sequence", feed.getSequence());
            if (!TextUtils.isEmpty(domain)) {
                postback.put("domain", domain);
            }
            root.put("postback", postback);
        } catch (JSONException e) {
            Log.w(TAG, "buildPostback: ", e);
        }
        return root.toString();
    }

    private void hideProgress() {
        if (view != null) {
            view.hideFloatingView();
        }
    }
}
