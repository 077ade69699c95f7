/*
 * Renders the header of a transaction detail: one view per step group, a circular progress bar
 * with a count or status label, and action buttons for the current user's step. bindContent first
 * maps the transaction status to a progress bar status. It then groups the visible steps and
 * builds their views in one of two layouts, counts completed against total, and finally passes the
 * chosen user step to updateActionButtons. That method hides the buttons, then shows either a
 * loading indicator or the action buttons according to the step's status. lastFlowId carries the
 * last step whose buttons were shown across binds, so a change of step clears the application's
 * reviewed attachment ids.
 */
package app.process;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import app.action.FlowItemViewHolder;
import app.core2.ApplicationDelegate;
import app.model.Transaction;
import theme.ThemeColors;
import app.transaction.TransactionViewHolder;

import com.belrazo.binder.ui.widget.TransactionProgressView.Status;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TransactionDetailPresenter extends TransactionViewHolder {
    /**
     * Starts empty, so the first step shown never clears the reviewed attachment ids.
     */
    private String lastFlowId = "";

    public TransactionDetailPresenter(@NonNull Context context, @NonNull View panel, @NonNull FlowItemViewHolder.Listener l, boolean isTimeLine) {
        super(context, panel, l, isTimeLine);
    }

    /**
     * Always false here, so the Skipped label in bindContent is not reached unless this is
     * overridden. The same holds for isRejected below.
     */
    protected boolean isSkipped() {
        return false;
    }

    protected boolean isRejected() {
        return false;
    }

    /**
     * Hides everything first, so any case not matched below leaves the buttons hidden. For a
     * completable transaction, status 10 or a pending processor entry shows the loading indicator
     * and returns. Statuses 0 and 50 show the buttons, and any other status hides them.
     */
    protected void updateActionButtons(int aci, Transaction.Step step) {
        buttonsLayout.setVisibility(View.GONE);
        if (approvedView != null) {
            approvedView.setVisibility(View.GONE);
        }

        if (baseObject.canComplete() && step != null) {
            if (step.getStatus() == 10 || TransactionProcessor.getInstance().isPending(baseObject, step)) {
                buttonsLayout.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.VISIBLE);
                processingView.startLoading();
                isActionInProgress = true;
                buttonsLayout2.setVisibility(View.GONE);
                return;
            }
            // Example: buttons shown for step A, then for step B, clears the reviewed ids; a
            // rebind of step A keeps them.
            if ((step.getStatus() == 0) || (step.getStatus() == 50)) {
                // Pending proxy bindings belong to the previously shown step
                if (!TextUtils.isEmpty(lastFlowId) && !TextUtils.equals(lastFlowId, step.getId())) {
                    ApplicationDelegate.getInstance().getReviewedAttachmentIds().clear();
                }
                lastFlowId = step.getId();
                buttonsLayout.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.GONE);
                isActionInProgress = false;
                // The flag passed is true only when the transaction status is 10.
                showActionButtons(baseObject, step, aci == 10);
            } else {
                buttonsLayout.setVisibility(View.GONE);
            }
        } else if (baseObject.getType() == 77) {
            List<Transaction.Step> visibleSteps = ((Transaction) baseObject).getVisibleSteps();
            if (step != null && visibleSteps.size() > 1 && visibleSteps.get(0).getStepId() == step.getStepId()) {
                if (aci != 10) {
                    buttonsLayout.setVisibility(View.GONE);
                } else {
                    if (step.getStatus() == 10 || TransactionProcessor.getInstance().isPending(baseObject, step)) {
                        buttonsLayout.setVisibility(View.VISIBLE);
                        processingView.setVisibility(View.VISIBLE);
                        processingView.startLoading();
                        isActionInProgress = true;
                        buttonsLayout2.setVisibility(View.GONE);
                    } else if ((step.getStatus() == 0) || (step.getStatus() == 50) || (step.getStatus() == 20)) {
                        buttonsLayout.setVisibility(View.VISIBLE);
                        processingView.setVisibility(View.GONE);
                        isActionInProgress = false;
                        showActionButtons(baseObject, step, true);
                    }
                }
            }
        }
    }

    @Override
    public void bindContent() {
        // Access level 100 only updates the progress and builds no step views or buttons.
        if (baseObject.getAccessLevel() == 100) {
            updateProgress();
            return;
        }

        final List<Transaction.Step> steps = ((Transaction) baseObject).getVisibleSteps();
        final List<StepGroup> stepGroups = TransactionStepViews.groupSteps(((Transaction) baseObject).getStepGroupSummaries(), steps, isSequential());
        final int stepLayoutType = TransactionStepViews.getStepLayoutType(stepGroups);
        Status progressbarStatus = Status.PROGRESS;
        final int aci = baseObject.getStatus();
        // Statuses 50 and 40 both map to CANCEL, 30 maps to DONE, and any other value stays
        // PROGRESS.
        if (aci == 50) {
            progressbarStatus = Status.CANCEL;
        } else if (aci == 40) {
            progressbarStatus = Status.CANCEL;
        } else if (aci == 30) {
            progressbarStatus = Status.DONE;
        }
        int completedStep = 0;
        int totalStep = 0;
        int currentStep = 0;
        // Old step views are removed because each bind rebuilds them all.
        if (stepContainer != null) {
            stepContainer.removeAllViews();
        }

        if (stepGroups != null) {
            if (!stepGroups.isEmpty()) {
                int currentStepOrder = Integer.MIN_VALUE;
                Transaction.Step currentUserStep = null;
                // Layout type 1 renders only the first group, with each of its steps split into a
                // group of its own. Example: three steps, two with status 20 or more, give the
                // label "2/3".
                if (stepLayoutType == 1) {
                    // Show every step of the first group as a group of its own
                    List<StepGroup> newStepGroups = new ArrayList<>();
                    StepGroup stepGroup = stepGroups.get(0);
                    for (Transaction.Step value : stepGroup.getSteps()) {
                        newStepGroups.add(new StepGroup(stepGroup.getOrderNumber(), null, Arrays.asList(value)));
                    }
                    for (StepGroup g : newStepGroups) {
                        TransactionStepViews.addStepView(context, stepContainer, baseObject, g, stepGroup.getOrderNumber(), 0, 0, stepLayoutType, listener);
                        if (g.getStatus() >= 20) {
                            completedStep = completedStep + 1;
                        }
                        if (g.isCurrentUserInvolved()) {
                            // The first involved step is kept while it is still open. A step at
                            // status 20, 30 or 40 is replaced by the next involved one, so a later
                            // open step takes priority over a finished earlier one.
                            if (currentUserStep == null || (currentUserStep.getStatus() == 20 || currentUserStep.getStatus() == 30 || currentUserStep.getStatus() == 40)) {
                                currentUserStep = g.getCurrentUserStep();
                            }
                        }
                    }
                    totalStep = newStepGroups.size();
                } else {
                    int currentStepNumber = 0;
                    int lastRenderedOrderNumber = Integer.MIN_VALUE;
                    int currentActiveOrderNum = Integer.MIN_VALUE;
                    currentUserStep = null;
                    for (StepGroup g : stepGroups) {
                        // currentActiveOrderNum takes the order number of the first group below
                        // status 20. Later open groups only reassign the same value.
                        if (g.getStatus() < 20) {
                            if (currentActiveOrderNum == Integer.MIN_VALUE || currentActiveOrderNum == g.getOrderNumber()) {
                                currentActiveOrderNum = g.getOrderNumber();
                            }
                        }
                        // currentStepNumber counts runs of equal order numbers, so consecutive
                        // groups sharing an order number share one step number.
                        if (g.getOrderNumber() != lastRenderedOrderNumber) {
                            currentStepNumber++;
                            lastRenderedOrderNumber = g.getOrderNumber();
                        }
                        if (g.getOrderNumber() == currentActiveOrderNum) {
                            currentStep = currentStepNumber;
                        }
                        if (g.isCurrentUserInvolved()) {
                            if (currentUserStep == null || (currentUserStep.getStatus() == 20 || currentUserStep.getStatus() == 30 || currentUserStep.getStatus() == 40)) {
                                currentUserStep = g.getCurrentUserStep();
                            }
                        }
                    }
                    // currentStep of 0 means no group is open, so all count as completed. Example:
                    // orders 1, 2, 2, 3 with order 2 first open give currentStep 2, completed 1
                    // and total 4, shown as "1/4".
                    if (currentStep == 0) {
                        completedStep = stepGroups.size();
                    } else {
                        completedStep = currentStep - 1;
                    }
                    // A DONE transaction always counts every group as completed, whatever the step
                    // statuses say.
                    if (progressbarStatus == Status.DONE) {
                        completedStep = stepGroups.size();
                    }
                    // itemOrderNumber is the same run count as above, passed to each view with the
                    // active order number and the current step.
                    int itemOrderNumber = 0;
                    for (StepGroup g : stepGroups) {
                        if (g.getOrderNumber() != currentStepOrder) {
                            itemOrderNumber++;
                            currentStepOrder = g.getOrderNumber();
                        }
                        TransactionStepViews.addStepView(context, stepContainer, baseObject, g, currentActiveOrderNum, itemOrderNumber, currentStep, stepLayoutType, listener);
                    }
                    totalStep = stepGroups.size();
                }
                // Canceled and completed states replace the count with a colored label. Otherwise
                // the count is shown in the surface variant color.
                if (progressbarStatus == Status.CANCEL) {
                    progressCountView.setText(context.getString(R.string.Canceled));
                    progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_rejected_border));
                } else if (progressbarStatus == Status.DONE) {
                    progressCountView.setText(context.getString(R.string.Completed));
                    progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_approved_border));
                } else {
                    if (isRejected()) {
                        progressCountView.setText(context.getString(R.string.Canceled));
                        progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_rejected_border));
                    } else if (isSkipped()) {
                        progressCountView.setText(context.getString(R.string.Skipped));
                        int colorAccent = ThemeColors.getColor(progressCountView, R.attr.colorOnSurfaceVariant);
                        progressCountView.setTextColor(colorAccent);
                    } else {
                        int colorAccent = ThemeColors.getColor(progressCountView, R.attr.colorOnSurfaceVariant);
                        progressCountView.setTextColor(colorAccent);
                        progressCountView.setText(completedStep + "/" + totalStep);
                    }
                }
                // The ring's maximum is the total, its progress the completed count, starting at
                // -90.
                progressView.setMaxNum(totalStep);
                progressView.setProgressNum(completedStep);
                progressView.setStartAngle(-90);
                progressView.setStatus(progressbarStatus);
                // currentUserStep may be null when the user is not involved; updateActionButtons
                // then leaves its buttons hidden.
                updateActionButtons(aci, currentUserStep);
            }
        }
    }

    /**
     * Always true here, and passed to groupSteps in bindContent.
     */
    public boolean isSequential() {
        return true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
}
