package interactor;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.model.GroupObject;

/**
 * The organization's plan: it comes with the org (group) object, so a plan change is picked up by
 * reading the org again.
 */
public final class PlanManager {

    private static final PlanManager INSTANCE = new PlanManager();

    private PlanManager() {
    }

    public static PlanManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the org again; the callback (may be null) hears when it is done.
     */
    public void refresh(final ResultCallback2<Void> callback) {
        MepCoreManager.getInstance().getGroupManager().refreshGroup(new ResultCallback2<GroupObject>() {
            @Override
            public void onResult(GroupObject group) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                if (callback != null) {
                    callback.onError(errorCode, errorDescription);
                }
            }
        });
    }
}
