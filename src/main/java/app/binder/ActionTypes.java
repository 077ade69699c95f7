package app.binder;

/**
 * The user audit log interactor (AuditLogInteractorImpl.getInstance()).
 */
public interface ActionTypes {
    /**
     * Ends the audit log subscription.
     */
    void cleanup();
}
