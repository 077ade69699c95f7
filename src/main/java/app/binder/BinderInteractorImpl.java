package app.binder;

import app.model.EntityBase;

/**
 * The binder interactor under the name some callers create it by; see BinderInteractor.
 */
public class BinderInteractorImpl extends BinderInteractor {

    public BinderInteractorImpl() {
        super();
    }

    public BinderInteractorImpl(EntityBase target) {
        super(target);
    }
}
