package app.task;

import android.net.Uri;

import app.model.GroupObject;

import app.binder.ResultCallback2;

import app.collab.MepCoreManager;

abstract public class SchemeHandler {
    protected final Uri uri;

    public interface SchemeCallback {
        /** The link is handled. */
        void onComplete();

        /** The link could not be handled (error dialog). */
        void onFailed();

        void showProgress();

        void hideProgress();

        void showMessage(String title, String message);

        /** The link is not usable here: open the scheme screen of the link's domain. */
        void onOpenDomain();
    }

    public SchemeHandler(Uri uri) {
        this.uri = uri;
    }

    abstract public boolean isAvailable();


    abstract public void handleGroup(GroupObject group);

    // Looks up the group named by the uri's host and passes it on only when its subscription status allows it.
     static public void fetchOrgGroup(Uri uri, ResultCallback2<GroupObject> resultCallback) {
        // The uri host is used directly as the group id.
        String groupId = uri.getHost();
        MepCoreManager.getInstance().getUserManager().getUserById(groupId, new ResultCallback2<GroupObject>() {
            @Override
            public void onError(int i, String s) {
                // The lookup's own error code and message are replaced, so callers always see -1
                // "invalid group".
                resultCallback.onError(-1, "invalid group");
            }

            @Override
            public void onResult(GroupObject groupObject) {
                int auth = groupObject.getSubscriptionStatus();
                // Only statuses 100 and 0 pass the group on. 300 is reported as 110002 "org
                // expired", and any other status as -1 "invalid group".
                if (auth == 100 || auth == 0) {
                    resultCallback.onResult(groupObject);
                } else if (auth == 300) {
                    resultCallback.onError(110002, "org expired");
                } else {
                    resultCallback.onError(-1, "invalid group");
                }
            }
        });
    }

}
