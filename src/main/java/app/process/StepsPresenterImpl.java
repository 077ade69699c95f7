/*
 * Computes what the steps screen shows for one step group of a transaction. Attaching a view first
 * runs updateView, which picks the group summary and the visible steps with the requested order
 * number and sends the header, then updateStatus, which tallies those steps to pick one status
 * display and sends the list. A change listener registered on attach closes the view when an
 * action step in the same folder is deleted; detach and destroy both unregister it and clear the
 * view.
 */
package app.process;

import androidx.annotation.NonNull;

import com.belrazo.mepsdk.R;

import app.core2.ApplicationDelegate;
import app.collab.ChangeListener;
import app.collab.MepCoreManager;
import app.collab.TransactionManager;
import app.model.ActionStep;
import app.model.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class StepsPresenterImpl implements StepsPresenter
{

    private final Transaction transaction;
    private final int order;
    private final int currentOrder;

    private final TransactionManager eventBus;
    private StepsView view;

    private List<Transaction.Step> steps;
    private Transaction.StepGroupSummary groupInfo;
    /**
     * Set by updateView and read by updateStatus, so updateView must run first.
     */
    private int numRequired;

    StepsPresenterImpl(@NonNull Transaction transaction, int order, int currentOrder) {
        this.transaction = transaction;
        this.order = order;
        this.currentOrder = currentOrder;
        eventBus = MepCoreManager.getInstance().getSettings();
    }

    @Override
    public void setData(Void data) {
    }

    @Override
    public void attachView(StepsView view)
    {
        this.view = view;
        // Order matters: updateStatus reads the steps and numRequired that updateView fills in.
        updateView();
        updateStatus();
        eventBus.addListener(listener);
    }

    @Override
    public void detachView()
    {
        eventBus.removeListener(listener);
        this.view = null;
    }

    @Override
    public void destroy() {
        eventBus.removeListener(listener);
        view = null;
    }

    private void updateView() {
        // Keeps the first summary with a matching order; with no match groupInfo stays null and
        // the pluralized approver title is used.
        for (Transaction.StepGroupSummary group : transaction.getStepGroupSummaries()) {
            if (group.getOrderNumber() == order) {
                groupInfo = group;
                break;
            }
        }

        List<Transaction.Step> visibleSteps = transaction.getVisibleSteps();

        // 从前面(0)遍历到处于Order的时候，计算Step的个数
        int stepNumber = 1;
        // stepNumber starts at 1 and gains one for each distinct order number before the requested
        // one: orders 1,1,2,3,3 with order 3 go to 2 at the first 1, stay at the second 1, reach 3
        // at the 2, then both 3s are collected, so the header reads step 3. The stepNumber == 1
        // test lets a first order number of 0 count even though it equals the initial
        // lastStepNumber.
        int lastStepNumber = 0;
        steps = new ArrayList<>(visibleSteps.size());
        for (Transaction.Step step : visibleSteps) {
            int stepNo = step.getOrderNumber();
            if (stepNo < order) {
                if (stepNumber == 1 || stepNo != lastStepNumber) {
                    stepNumber ++;
                    lastStepNumber = stepNo;
                }
            } else if (stepNo > order) {
                // Stops at the first larger order number, so the grouping relies on visible steps
                // being sorted ascending by order.
                break;
            } else {
                steps.add(step);
            }
        }

        // The header values, numRequired included, are only computed when a view is attached.
        if (null == view) return;

        // Get current group name
        String groupName;
        final int stepSize = steps.size();
        if (null == groupInfo) {
            groupName = ApplicationDelegate.getQuantityString2(R.plurals.x_Approvers, stepSize, stepSize);
            numRequired = stepSize;
        } else {
            groupName = groupInfo.getGroupName();
            numRequired = groupInfo.getReqAssignees();
            // Clamps the requirement into 1..stepSize: zero, negative or too-large values become
            // the step count, so requiring 5 of 3 steps becomes 3.
            if (numRequired <= 0 || numRequired > stepSize) {
                numRequired = stepSize;
            }
        }

        view.showStepHeader(stepNumber, groupName, numRequired, steps.size());
    }

    private void updateStatus() {
        // user approval status
        int numApproved = 0;
        int numDeclined = 0;
        int numCancelled = 0;

        boolean currentUserInvolved = false;

        for (Transaction.Step step : steps) {
            switch (step.getStatus()) {
                case 20:
                    numApproved++;
                    break;
                case 30:
                    numDeclined++;
                    break;
                case 40:
                    numCancelled++;
                    break;
            }

            if (!currentUserInvolved && step.getAssignee().isMyself2()) {
                currentUserInvolved  = true;
            }
        }

        if (null == view) return;

        // Steps with any other status code, waiting included, count as undecided.
        int numUndecided = steps.size() - numApproved - numDeclined - numCancelled;

        // With nothing undecided this means approvals fell short: 3 steps, 2 required, 1 approved
        // and 2 declined shows declined. A cancelled step counts as decided but not approved.
        if ((numApproved + numUndecided < numRequired) && numUndecided == 0) {
            view.showDeclined(currentUserInvolved);
        } else if (numApproved >= numRequired && numUndecided == 0) {
            view.showCompleted(numRequired, currentUserInvolved);
        } else if (transaction.getStatus() == 30) {
            view.showCompleted(numRequired, currentUserInvolved);
        } else if (transaction.isEnded()) {
            // Cancelled
            view.showCanceled(currentUserInvolved);
        } else if (order > currentOrder) {
            // Pending
            view.showWaiting(numRequired, currentUserInvolved);
        } else {
            // In progress
            view.showInProgress(numApproved, numRequired);
        }

        // Runs after whichever status branch was taken, so the list always follows the status
        // display.
        view.showSteps(steps);
    }

    private final ChangeListener<ActionStep> listener = new ChangeListener<ActionStep>()
    {
        // Creations and updates leave the screen as is; only deletions are handled.
        @Override
        public void onItemsCreated(Collection<ActionStep> items) {
            // Nothing
        }

        @Override
        public void onItemsUpdated(Collection<ActionStep> items) {
           // Nothing
        }

        @Override
        public void onItemsDeleted(Collection<ActionStep> items) {
            // Deletions after detach or destroy are ignored because the view reference is cleared.
            if (null == view) return;
            for (ActionStep actionStep : items) {
                // Calls close once per matching deleted step, so one batch can call it several
                // times.
                if (transaction.getFolderName().equals(actionStep.getFolderName())) {
                    view.close();
                }
            }
        }

    };

}
