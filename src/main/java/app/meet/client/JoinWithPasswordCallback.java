package app.meet.client;

import app.binder.ResultCallback2;
import app.binder.TransactionManager;
import app.model.UserBinder;

/**
 * Receives a password and then creates a transaction in the board with it. Both the password step
 * and the creation forward their results and errors to the same caller.
 */
class JoinWithPasswordCallback implements ResultCallback2<String> {
    final /* synthetic */ TransactionManager transactionManager;
    final /* synthetic */ String boardId;
    final /* synthetic */ String title;
    final /* synthetic */ ResultCallback2 callback;

    JoinWithPasswordCallback(TransactionManager transactionManager, String str, String str2, ResultCallback2 resultCallback2) {
        this.transactionManager = transactionManager;
        this.boardId = str;
        this.title = str2;
        this.callback = resultCallback2;
    }

    @Override
    public void onResult(String password) {
        transactionManager.createTransactionInBoard(this.boardId, password, this.title, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder userBinder) {
                if (JoinWithPasswordCallback.this.callback != null) {
                    JoinWithPasswordCallback.this.callback.onResult(userBinder);
                }
            }

            @Override
            public void onError(int error, String errorMsg) {
                if (JoinWithPasswordCallback.this.callback != null) {
                    JoinWithPasswordCallback.this.callback.onError(error, errorMsg);
                }
            }
        });
    }

    @Override
    public void onError(int error, String errorMsg) {
        if (this.callback != null) {
            this.callback.onError(error, errorMsg);
        }
    }
}
