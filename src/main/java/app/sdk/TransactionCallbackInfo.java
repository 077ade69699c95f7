package app.sdk;

/**
 * A step action the host app handles itself (TransactionProcessor.handleSdkCallback hands it to
 * the transaction callback kept by SessionHolder): which action of which step of which
 * transaction was pressed, with the action's payload, the transaction's callback URL and the
 * step's timeout.
 */
public class TransactionCallbackInfo {
    private final String binderId;
    private final long transactionSequence;
    private final String stepId;
    private final String actionId;
    private final String payload;
    private final String callbackUrl;
    private final long stepTimeout;

    public TransactionCallbackInfo(String binderId, long transactionSequence, String stepId, String actionId,
                                   String payload, String callbackUrl, long stepTimeout) {
        this.binderId = binderId;
        this.transactionSequence = transactionSequence;
        this.stepId = stepId;
        this.actionId = actionId;
        this.payload = payload;
        this.callbackUrl = callbackUrl;
        this.stepTimeout = stepTimeout;
    }

    public String getBinderId() {
        return binderId;
    }

    public long getTransactionSequence() {
        return transactionSequence;
    }

    public String getStepId() {
        return stepId;
    }

    public String getActionId() {
        return actionId;
    }

    public String getPayload() {
        return payload;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public long getStepTimeout() {
        return stepTimeout;
    }
}
