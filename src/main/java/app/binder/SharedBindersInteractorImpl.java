/*
 * Sends one RETRIEVE_SHARED_BOARDS request covering the six months up to now and lets
 * boardListHandler turn the reply into the callback's list. The request is addressed to the
 * connection's own user and carries the stored User's id in its data. init must run first because
 * both fields are used here, and reset does nothing.
 */
package app.binder;

import com.belrazo.util.Log;

import app.model.User;
import app.model.UserBinder;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import api.Remote.ApiClient;
import api.json.JsonRequest;

public class SharedBindersInteractorImpl implements SharedBindersInteractor {
    private ApiClient connection;
    protected User user;

    /**
     * Subtracts six calendar months in the default time zone rather than a fixed number of
     * milliseconds; Calendar clamps the day when the target month is shorter.
     */
    public static long sixMonthsBefore(long fromDateTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(fromDateTime);
        cal.add(Calendar.MONTH, -6);
        return cal.getTimeInMillis();
    }

    @Override
    public void reset() {

    }

    @Override
    public void init(ApiClient connection, User user) {
        this.connection = connection;
        this.user = user;
    }

    @Override
    public void retrieveSharedBinders(final ResultCallback2<List<UserBinder>> callback) {
        JsonRequest request = new JsonRequest("RETRIEVE_SHARED_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.connection.getUserId());
        request.putData("user_id", this.user.getUserId());

        // from 6 months before to now
        long toTimestamp = System.currentTimeMillis();
        long fromTimestamp = sixMonthsBefore(toTimestamp);
        request.putData("from_time", fromTimestamp);
        request.putData("to_time", toTimestamp);

        Log.d("MemberProfileInteractor", "fetchSharedBinders(), request={}", request);
        this.connection.sendRequest(request, app.update.ResponseCallbacksKt.boardListHandler(callback));
    }
}
