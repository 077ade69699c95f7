package interactor;

import app.binder.ResultCallback2;
import app.model.Activity2;
import app.model.EntityBase;

/**
 * Opens a flow object of one binder from a link: the binder's to-do, signature or transaction by
 * its kind and sequence, then the flow whose base object it is.
 */
public interface BinderFlowInteractor {

    /** The binder's item of that kind ("todo", "signature", "transaction"...) with that sequence; null when none. */
    void queryEntity(String type, long sequence, ResultCallback2<EntityBase> callback);

    /** The binder's flow whose base object is the entity; null when none. */
    void queryBinderFlow(EntityBase entity, ResultCallback2<Activity2> callback);
}
