package app.call5;

import app.model.Board;
import app.model.UserBinder;

import app.mvp.MxView;

/**
 * Presenter-side contract: it takes a binder or board as context and answers whether a call can be
 * shown.
 */
public interface CallPresenter extends MxView {

    void setUserBinder(UserBinder userBinder);

    boolean canShowCall();

    void setBoard(Board board);

}
