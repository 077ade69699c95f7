package app.core2;

import api.Remote;

/**
 * Told when the signed-in user's org (id and name) changes; ApplicationDelegate forwards the
 * core's group-state events to the one set with setUserGroupListener. Doing nothing is the
 * default.
 */
public interface EndpointSource extends Remote.ApiClient.GroupStateListener {
    @Override
    default void onGroupStateChanged(String orgId, String orgName) {
    }
}
