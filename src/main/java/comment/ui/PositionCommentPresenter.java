/*
 * Drives the details screen of one position comment. Once a view attaches, it watches the
 * comment's page through a page service and turns page events into view calls: it closes the
 * screen when the page is reset and scrolls to the top when elements are created. Edits, deletes
 * and new replies all go through that same service, and most of their results are only logged.
 * Text sent by any of the three write paths first has its emoticon codes rewritten. The service is
 * built when a view attaches and released in destroy, so every write call before attachView or
 * after destroy does nothing.
 */
package comment.ui;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.action.AbsFlowDetailsPresenter;

import app.binder.BinderPageService;
import app.binder.PageProfileInteractor;
import app.binder.ResultCallback2;

import app.livechat.MEPClientDelegate;
import app.model.BinderElement;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.Feed;
import app.model.Feed2;
import app.ui.EmoticonMap;

import java.util.List;
import java.util.Map;

public class PositionCommentPresenter extends AbsFlowDetailsPresenter<PositionCommentView, BinderPositionComment> {

    private final static String TAG = "b";

    /**
     * Null until initRepository finds a page, and null again after destroy; each write method
     * checks it and skips quietly when it is null.
     */
    private BinderPageService repository;

    /**
     * Builds the service only when none exists yet. A null page leaves it unset, so the presenter
     * then ignores all edits, deletes and sends.
     */
    private void initRepository(BinderPage page) {
        if (repository != null) {
            return;
        }
        if (page == null) {
            return;
        }
        repository = new PageProfileInteractor();
        // The listener is registered before the elements are listed below. Only a page reset and
        // element creation reach the view.
        repository.watchPage(page, new BinderPageService.PageListener() {
            @Override
            public void onPageReset() {
                if (view != null) {
                    view.onClose();
                }
            }

            @Override
            public void onElementsCreated(List<BinderPositionComment> list) {
                if (view != null) {
                    view.scrollToTop();
                }
            }

            // The other page events do not change this comment's screen.
            @Override
            public void onElementsUpdated(List<BinderPositionComment> list) {
            }

            @Override
            public void onElementsDeleted(List<BinderPositionComment> list) {
            }

            @Override
            public void onPagesCreated(List<BinderElement> list) {
            }

            @Override
            public void onPagesUpdated(List<BinderElement> list) {
            }

            @Override
            public void onPageChanged() {
            }

            @Override
            public void onPagesDeleted(List<BinderElement> list) {
            }

            @Override
            public void onPageClosed() {
            }
        });
        repository.reportError(MEPClientDelegate.getGeotagCustomListener());
        MEPClientDelegate.getCustomChatContentListener();
        repository.notifyEvent(null);
        repository.listPageElements(null);
    }

    @Override
    public void attachView(PositionCommentView positionCommentView) {
        super.attachView(positionCommentView);
        this.view = positionCommentView;
        // Precondition: baseObject must already be set when the view attaches, because its page is
        // read here. The view field is assigned first so that page events can reach it.
        initRepository(baseObject.getPage());
    }

    @Override
    public void onBinderLoaded() {

    }

    @Override
    public void onPermissionChanged(int permission) {
    }

    @Override
    public void onFeedsDeleted(List<Feed2> comments) {
        super.onFeedsDeleted(comments);
        // Without the flow's base feed there is nothing to compare against. With a null list, only
        // the inherited handling above has run.
        if (comments == null || flow == null || flow.getBaseObjectFeed() == null) {
            return;
        }
        for (Feed2 comment : comments) {
            // TextUtils.equals treats two null ids as equal. Every match scrolls, so a list that
            // names the base feed twice scrolls twice.
            if (TextUtils.equals(comment.getId(), flow.getBaseObjectFeed().getId())) {
                if (view != null) {
                    view.scrollToTop();
                }
            }
        }
    }

    /**
     * Deletes the position comment itself. On success the screen closes; on failure only a log
     * line is written.
     */
    public void deletePositionComment() {
        if (baseObject == null) {
            Log.w(TAG, "deletePositionComment: no base object!");
            return;
        }
        if (repository != null) {
            repository.deleteElement((Feed) baseObject, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    if (view != null) {
                        view.onClose();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Edits an existing reply by sending the reply's page comment to addElements with the new text
     * and mentioned members. A null reply or page comment ends the call quietly, and both success
     * and failure are only logged.
     */
    public void updateReply(Feed2 feed2, String message, List<String> members) {
        if (feed2 == null) {
            return;
        }
        Feed feed = feed2.getPageComment();
        if (feed == null) {
            return;
        }
        if (repository != null) {
            String xmlMessage = message;
            String textMessage = message;
            if (!TextUtils.isEmpty(message)) {
                // The plain text is only kept when emoticon codes were replaced
                for (Map.Entry<String, String> entrys : EmoticonMap.getEmoticons().entrySet()) {
                    // Keys act as regular expressions and values as replacement strings. Each one
                    // is applied to the previous result, so map order decides overlapping matches,
                    // and a later key can match text that an earlier value produced.
                    xmlMessage = xmlMessage.replaceAll(entrys.getKey().toString(), entrys.getValue().toString());
                }
                // Example: if no key matches, xmlMessage still equals message and the plain text
                // becomes "". Null or empty messages skip this block and pass through unchanged in
                // both forms.
                textMessage = xmlMessage.equals(message) ? "" : message;
            }
            repository.addElements(feed, xmlMessage, textMessage, members, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void unused) {
                    Log.i(TAG, "PAGE updateComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}",
                            errorCode, message);
                }
            });
        }

    }

    /**
     * Deletes a reply through its page comment. Unlike deletePositionComment, it leaves the view
     * untouched and only logs the outcome.
     */
    protected void deleteComment5(Feed2 comment) {
        if (comment == null) {
            return;
        }
        Feed feed = comment.getPageComment();
        if (feed == null) {
            return;
        }
        if (repository != null) {
            repository.deleteElement(feed, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void v) {
                    Log.i(TAG, "PAGE deleteComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Rewrites the position comment's own text with the same emoticon conversion, but with no
     * member list. On success the view receives showFeeds(null).
     */
    public void updatePositionComment(String message) {
        Feed feed = baseObject;
        if (feed == null) {
            Log.w(TAG, "updatePositionComment: no base object!");
            return;
        }
        if (repository != null) {
            String xmlMessage = message;
            String textMessage = message;
            if (!TextUtils.isEmpty(message)) {
                for (Map.Entry<String, String> entrys : EmoticonMap.getEmoticons().entrySet()) {
                    xmlMessage = xmlMessage.replaceAll(entrys.getKey().toString(), entrys.getValue().toString());
                }
                textMessage = xmlMessage.equals(message) ? "" : message;
            }
            repository.addElements(feed, xmlMessage, textMessage, null, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    if (view != null) {
                        view.showFeeds(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateComment - onError() called with: errorCode = {}, message = {}",
                            errorCode, message);
                }
            });
        }
    }

    @Override
    public void sendMessage(String message, List<String> members) {
        if (repository != null) {
            String xmlMessage = message;
            String textMessage = message;
            if (!TextUtils.isEmpty(message)) {
                for (Map.Entry<String, String> entrys : EmoticonMap.getEmoticons().entrySet()) {
                    xmlMessage = xmlMessage.replaceAll(entrys.getKey().toString(), entrys.getValue().toString());
                }
                textMessage = xmlMessage.equals(message) ? "" : message;
            }
            repository.createElement3(xmlMessage, textMessage, members, null, 0L, baseObject, null, null, new ResultCallback2<Feed>() {
                @Override
                public void onResult(Feed binderCommentFeed) {
                    Log.i(TAG, "PAGE createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
            // Runs right after createElement3 returns, without waiting for its result, and only
            // when the service exists.
            if (view != null) {
                view.showTagsAndPages(members, getMentionSource());
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Clearing and nulling the service makes later write calls no-ops and lets a later
        // attachView build a new one.
        if (repository != null) {
            repository.clear();
            repository = null;
        }
    }

    public void subscribeFeeds() {
        // feedInteractor is inherited; when it is null, nothing is subscribed and only a warning
        // is logged.
        if (feedInteractor != null) {
            feedInteractor.subscribeAllFeeds(null);
        } else {
            Log.w(TAG, "subscribeFeeds: no base object!");
        }
    }

}
