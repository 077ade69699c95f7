/*
 * Looks up the chat for a relation and shows its binder on a card. requestChatId shows a float
 * view and asks the relation interactor for a join URL, whose result string is taken as the chat
 * id. queryBinder then fetches the binder through the notification interactor. Every outcome hides
 * the float view. setData must run first to create the interactor, and detachView clears it again.
 */
package app.conversation;

import app.binder.ResultCallback2;
import app.binder.UserRelationInteractorImpl;
import app.common.AppInfo;
import app.core.InteractorFactory;
import app.model.UserBinder;
import app.model.UserRelation;
import app.mvp.Presenter;
import app.update.TracerManager;

import com.belrazo.util.Log;

public class StartConversationCardPresenter implements Presenter<StartConversationCardView, UserRelation> {
    private StartConversationCardView view;
    private UserRelationInteractorImpl requestHelper;
    private UserRelation target;

    @Override
    public void attachView(StartConversationCardView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        if (requestHelper != null) {
            requestHelper.reset();
            requestHelper = null;
        }

    }

    @Override
    public void destroy() {
        view = null;
    }

    /**
     * The relation passed here is sent to the server; the one stored by setData is not read.
     */
    public void requestChatId(UserRelation relation) {
        // Without setData, or after detachView has cleared the helper, the call does nothing and
        // no float view is shown.
        if (requestHelper != null) {
            if (view != null) {
                view.ensureFloatView();
            }
            requestHelper.retrieveJoinUrl(relation, AppInfo.getAppId(), false, new ResultCallback2<String>() {
                @Override
                public void onResult(String chatId) {
                    queryBinder(chatId);
                }

                // A failure at this step both reports the error and hides the float view.
                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showError();
                        view.hideFloatingView();
                    }
                }
            });
        }
    }

    private void queryBinder(String chatId) {
        Log.i("StartConversationCardContract.Presenter", "queryBinder:chatID=" + chatId);
        InteractorFactory.getInstance().getNotificationInteractor().retrieveBinder(chatId, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder result) {
                if (view != null) {
                    view.showBinder(result);
                    view.hideFloatingView();
                }
            }

            // A failed binder lookup only hides the float view; unlike the first step, no error is
            // shown.
            @Override
            public void onError(int errorCode, String info) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void setData(UserRelation relation) {
        this.target = relation;
        requestHelper = new UserRelationInteractorImpl();
        requestHelper.init(TracerManager.getTracer(), null);
    }
}
