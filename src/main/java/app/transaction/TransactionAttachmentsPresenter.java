/*
 * Holds a transaction and the step and action chosen from it, and gives the view that action's
 * mandatory-read attachments. The calls are meant to run in order: setData, then selectStep, then
 * bindView, which attaches the view, registers for events and pushes the list once. Payload events
 * of type 209 are passed to the view as selected attachments until detachView unregisters.
 */
package app.transaction;

import events.EventBusUtil;
import app.events2.Payload;
import app.model.Transaction;
import app.mvp.BasePresenter;
import org.greenrobot.eventbus.Subscribe;
import flow.FlowData;

import android.text.TextUtils;

import java.util.List;

public class TransactionAttachmentsPresenter extends BasePresenter<TransactionAttachmentsView, Transaction> {
    private Transaction binderTransaction;
    private Transaction.Step selectedStep;
    private Transaction.StepAction selectedStepAction;

    private void refreshAttachments() {
        // All three must be set. If any is missing, the view gets nothing, not even an empty list.
        if (this.binderTransaction != null && selectedStep != null && selectedStepAction != null) {
            List<Transaction.ReadRequirement> attachments = this.binderTransaction.getMandatoryReadAttachments(selectedStep, selectedStepAction);

            if (this.view != null) {
                this.view.showAttachments(attachments);
            }
        }
    }

    @Override
    public void setData(Transaction tran) {
        this.binderTransaction = tran;
    }

    public void bindView(TransactionAttachmentsView v) {
        super.attachView(v);
        EventBusUtil.register(this);
        this.refreshAttachments();
    }

    /**
     * Empty ids return before any lookup. The first visible step whose id matches is chosen, and
     * the action is then searched only within that step's actions.
     */
    public void selectStep(String stepId, String StepActionId) {
        if(TextUtils.isEmpty(stepId) || TextUtils.isEmpty(StepActionId))
            return;

        if(binderTransaction != null) {
            for (Transaction.Step step : binderTransaction.getVisibleSteps()) {
                if(TextUtils.equals(step.getId(), stepId)) {
                    this.selectedStep = step;
                    break;
                }
            }
        }
        if(selectedStep != null) {
            for (Transaction.StepAction stepAction : selectedStep.getActions()) {
                if(TextUtils.equals(stepAction.id, StepActionId)) {
                    this.selectedStepAction = stepAction;
                    break;
                }
            }
        }

    }

    @Override
    public void detachView() {
        super.detachView();
        EventBusUtil.unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(Payload event) {
        // Only type 209 is handled, and its data is cast to FlowData before it reaches the view.
        if (event.getType() == 209) {
            if (this.view != null) {
                this.view.onAttachmentSelected((FlowData) event.getData());
            }
        }
    }
}
