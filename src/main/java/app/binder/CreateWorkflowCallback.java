/*
 * Turns the outcome of a workflow-creation call into a UserBinder result: success and failure are
 * both logged, then the binder given at construction goes to the wrapped callback's onResult.
 */
package app.binder;

import com.belrazo.util.Log;

import app.model.UserBinder;
import app.model.Workflow;

class CreateWorkflowCallback implements ResultCallback2<Workflow> {
    ResultCallback2 callback;
    UserBinder userBinder;
    final UserBindersInteractorImpl interactor;
    CreateWorkflowCallback(UserBindersInteractorImpl interactor, ResultCallback2 callback, UserBinder userBinder) {
        this.callback = callback;
        this.interactor = interactor;
        this.userBinder = userBinder;
    }

    @Override
    public void onResult(Workflow result) {
        Log.d("UserBindersInteractorImpl", "createWorkflow: success");
        if (callback != null) {
            callback.onResult(userBinder);
        }
    }

    /**
     * A failure is not passed on as onError; the wrapped callback still receives the binder, and
     * is skipped when null.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e("UserBindersInteractorImpl", "createWorkflow: errorCode={}, message={}", errorCode, errorMessage);
        if (callback != null) {
            callback.onResult(userBinder);
        }
    }
}
