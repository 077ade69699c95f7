/*
 * Drives the text message detail screen and reports back to it through TextMessageDetailsView. The
 * fragment sets currentItem once, and it is cleared on detachView. Feed updates or removals whose
 * id matches it scroll the view to the top and refresh the menu, or clear the selection. The
 * public methods wrap BinderFeedInteractor and BotPostbackTask calls, using the floating view as a
 * busy indicator where one is shown. Several binder callbacks are deliberately empty.
 */
package app.chat.row;

import android.text.TextUtils;

import app.events2.Payload;

import com.belrazo.binder.ui.chat.BotPostbackTask;
import com.belrazo.binder.ui.chat.ChatPresenterImpl;
import com.belrazo.util.Log;

import app.action.AbsFlowDetailsPresenter;
import app.binder.BinderFeedInteractor;
import app.binder.ResultCallback2;
import app.model.Feed;
import app.model.Feed2;

import java.util.List;

public class TextMessageDetailsPresenter extends AbsFlowDetailsPresenter<TextMessageDetailsView, Feed> {

    /**
     * The message on display, matched by id against feed lists; it is null before setCurrentItem
     * and after detachView.
     */
    private Feed2 currentItem;

    @Override
    public void onBinderLoaded() {
    }

    @Override
    public void onFeedsLoaded(List<Feed2> feedList) {
    }

    @Override
    public void onPermissionChanged(int index) {
    }

    @Override
    public void onBinderTooManyFeeds() {
        Log.d("TextMessageFlowDetailsPresenterImpl", "onBinderTooManyFeeds()");
    }

    @Override
    public void onUpToDate(boolean isUpToDate) {
        super.onUpToDate(isUpToDate);
    }

    @Override
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(Payload payload) {
        // Type 179 is the forward action set up by the fragment's Copy to entry, and super still
        // receives every payload, including this one.
        if (payload.getType() == 179) {
            ChatPresenterImpl.handleTextCopyTo(payload, view);
        }
        super.onSubscribeEvent(payload);
    }

    @Override
    public void onFeedsUpdated(List<Feed2> feedList) {
        if (feedList != null && currentItem != null) {
            // The loop does not stop at the first match, so each list entry with the current id
            // triggers the view calls again.
            for (Feed2 feed2 : feedList) {
                if (TextUtils.equals(feed2.getId(), currentItem.getId())) {
                    if (view != null) {
                        view.scrollToTop();
                        view.refreshOptionsMenu();
                    }
                }
            }
        }
    }

    @Override
    public void onFeedsRemoved(List<Feed2> feedList) {
        if (feedList != null && currentItem != null) {
            for (Feed2 feed2 : feedList) {
                if (TextUtils.equals(feed2.getId(), currentItem.getId())) {
                    if (view != null) {
                        view.clearSelection();
                    }
                }
            }
        }
    }

    protected void setCurrentItem(Feed2 feed2) {
        currentItem = feed2;
    }

    @Override
    public void detachView() {
        super.detachView();
        currentItem = null;
    }

    public void subscribeFeeds() {
        if (feedInteractor != null) {
            // A null argument is passed for the subscription; the warning covers presenters that
            // have no interactor yet.
            feedInteractor.subscribeAllFeeds(null);
        } else {
            Log.w("TextMessageFlowDetailsPresenterImpl", "subscribeFeeds: no base object!");
        }
    }

    public void sendBotPostback(Feed2 feed, String token, String action, String messageToken, String appId) {
        // The floating view is shown before the task starts and is handed to the task together
        // with the view.
        ensureFloatView();
        BotPostbackTask postbackTask = new BotPostbackTask(feed, token, action, messageToken, appId, view);
        postbackTask.execute();
    }

    public void fetchItemText(Feed2 feed) {
        ensureFloatView();
        // The interactor is copied to a local so that the null check and the call use the same
        // reference.
        BinderFeedInteractor feedInteractor = this.feedInteractor;
        if (feedInteractor != null) {
            feedInteractor.getFeedText(feed, new ResultCallback2<String>() {

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // The floating view is hidden on failure as well, but no error is shown to the
                    // user.
                    hideFloatingView();
                }

                @Override
                public void onResult(String text) {
                    hideFloatingView();
                    if (view != null) {
                        // The fetched text is shown as the screen title only while a view is still
                        // attached.
                        view.showTitle(text);
                    }
                }
            });
        }
    }

    public void deleteComment() {
        // Works on the presenter's base object, so nothing happens before one is loaded.
        Feed comment = this.baseObject;
        if (comment == null) {
            return;
        }
        BinderFeedInteractor feedInteractor = this.feedInteractor;
        if (feedInteractor != null) {
            feedInteractor.deleteComment(comment, new ResultCallback2<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    // Neither outcome is shown to the user; both are only logged.
                    Log.e("TextMessageFlowDetailsPresenterImpl", "deleteComment: errorCode = {}, message = {}", Integer.valueOf(errorCode), message);
                }

                @Override
                public void onResult(Void result) {
                    Log.i("TextMessageFlowDetailsPresenterImpl", "deleteComment: success");
                }
            });
        }
    }

    public void deleteUrlPreview() {
        Feed comment = this.baseObject;
        if (comment == null) {
            return;
        }
        BinderFeedInteractor feedInteractor = this.feedInteractor;
        if (feedInteractor != null) {
            feedInteractor.deleteUrlPreview(comment, new ResultCallback2<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    // Failure reaches the fragment's retry dialog, and success reaches its menu
                    // refresh and snackbar; both skip the view if it was detached before the
                    // callback.
                    if (view != null) {
                        view.onRemoveLinkPreviewFailed();
                    }
                    Log.e("TextMessageFlowDetailsPresenterImpl", "deleteURLPreview: errorCode = {}, message = {}", Integer.valueOf(errorCode), message);
                }

                @Override
                public void onResult(Void result) {
                    if (view != null) {
                        view.onLinkPreviewRemoved();
                    }
                    Log.i("TextMessageFlowDetailsPresenterImpl", "deleteURLPreview: success");
                }
            });
        }
    }
}
