/*
 * Answers a binder's entity and flow queries through one BinderInteractor, which asks for the
 * binder by object id at construction; callers query the entity first, then the flow built on it.
 */
package interactor;

import app.binder.BinderInteractor;
import app.binder.ResultCallback2;
import app.model.Activity2;
import app.model.Board;
import app.model.EntityBase;

/**
 * BinderFlowInteractor over the binder's BinderInteractor (loaded first).
 */
public class BinderFlowInteractorImpl implements BinderFlowInteractor {
    private final BinderInteractor binderInteractor = new BinderInteractor();

    public BinderFlowInteractorImpl(Board binder) {
        // No callback is passed, so the queries do not wait for this load.
        binderInteractor.fetchBinderById(binder == null ? null : binder.getObjectId(), null);
    }

    @Override
    public void queryEntity(String type, long sequence, ResultCallback2<EntityBase> callback) {
        binderInteractor.fetchEntityBySequence(type, sequence, callback);
    }

    @Override
    public void queryBinderFlow(EntityBase entity, ResultCallback2<Activity2> callback) {
        binderInteractor.fetchFlow(entity, callback);
    }
}
