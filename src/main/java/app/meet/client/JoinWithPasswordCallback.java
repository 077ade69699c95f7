package app.meet.client;

import app.binder.ResultCallback2;
import app.binder.TransactionManager;
import app.model.UserBinder;

/**
 * Receives a user id and then creates a transaction in the board with it and the password. Both
 * the user id step and the creation forward their results and errors to the same caller.
 */
class JoinWithPasswordCallback implements ResultCallback2<String> {
    final /* synthetic */ TransactionManager transactionManager;
    final /* synthetic */ String meetId;
    final /* synthetic */ String password;
    final /* synthetic */ ResultCallback2 callback;

    JoinWithPasswordCallback(TransactionManager transactionManager, String meetId, String password, ResultCallback2 callback) {
        this.transactionManager = transactionManager;
        this.meetId = meetId;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void onResult(String userId) {
        transactionManager.createTransactionInBoard(this.meetId, userId, this.password, new ResultCallback2<UserBinder>() {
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
