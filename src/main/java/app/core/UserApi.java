/*
 * Static entry points that load or update a UserBinder through the factory's user-binders
 * interactor. fetchUser converts server error codes into app error types and messages via
 * ErrorMapper. updateUser passes its callback straight through, so its errors are left unmapped.
 */
package app.core;

import app.binder.ResultCallback2;
import app.events3.Callback;
import app.model.UserBinder;

public class UserApi {
    public static void fetchUser(String userId, Callback<UserBinder> call) {
        // Gets a new interactor instance for this call. A successful load is forwarded unchanged.
        InteractorFactory.getInstance().getNotificationInteractor().loadTransactionById(userId, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder meetBinder) {
                call.onSuccess(meetBinder);
            }

            @Override
            public void onError(int errorCode, String message) {
                int code = ErrorMapper.mapServerCode(errorCode);
                String msg = ErrorMapper.getErrorMessage(code);
                call.onError(code, msg);
            }
        });
    }

    public static void updateUser(UserBinder meet, long reminderTime, ResultCallback2<Void> call) {
        InteractorFactory.getInstance().getNotificationInteractor().setReminder(meet, reminderTime, call);
    }
}
