/*
 * Declares posting one user activity record with a Void result, plus release.
 */
package app.binder;

public interface ActivityLogInteractor {

    void release();

    void postUserActivity(String accountId, String groupId, String action, String ip, String binderId, String detail, ResultCallback2<Void> callback);
}
