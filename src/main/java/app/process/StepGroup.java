/*
 * Derives an approval outcome for one ordered group of transaction steps: the constructor stores
 * the order number, optional group summary and step list, then tallies step statuses once to fix
 * the status code, the approved count and whether the current user holds a step. Later getters
 * only read that cached result, so changes to the step list after construction do not change the
 * status. Without a group summary every step must share one decided status; with one, the group's
 * required-assignee count decides the outcome.
 */
package app.process;

import com.belrazo.mepsdk.R;

import app.core2.ApplicationDelegate;
import app.model.BoardUserGroup;
import app.model.Transaction.Step;
import app.model.Transaction.StepGroupSummary;
import app.model.User;

import java.util.ArrayList;
import java.util.List;

public class StepGroup {

    private int orderNumber = 0;
    private StepGroupSummary group;
    private List<Step> steps;

    /**
     * Set once any step's assignee is the current user; stays false for an empty or null list.
     */
    private boolean currentUserInvolved = false;

    private int approvedCount = 0;
    // 10 waiting, 20 approved, 30 declined, 40 cancelled
    private int status = 10;

    /**
     * Leaves steps null and status at the waiting code, so the list getters return null and
     * getRequiredCount returns 0.
     */
    StepGroup() {
    }

    public StepGroup(int order, StepGroupSummary group, List<Step> steps) {
        this.orderNumber = order;
        this.group = group;
        this.steps = steps;
        computeStatus();
    }

    private void computeStatus() {
        // An empty or null list keeps status 10 and approvedCount 0.
        if (steps == null || steps.isEmpty()) {
            return;
        }
        // calculate status
        int approvedCount = 0;
        int declinedCount = 0;
        int cancelledCount = 0;
        for (Step step : steps) {
            switch (step.getStatus()) {
                // Codes 0, 50 and 10 add to none of the tallies, so such steps stay undecided.
                case 0:
                case 50:
                case 10:
                    break;
                case 20:
                    approvedCount ++;
                    break;
                case 30:
                    declinedCount ++;
                    break;
                case 40:
                    cancelledCount ++;
                    break;
            }

            if (step.getAssignee().isMyself2()) {
                currentUserInvolved = true;
            }
        }

        this.approvedCount = approvedCount;
        final int total = steps.size();
        final int numRequired = getRequiredCount();
        // With a group summary, every step must be decided before a final status, and the declined
        // test runs first: total 3, required 2, approved 1, declined 2 gives 2+2+0=4 > 3 with all
        // 3 decided, so 30. No cancelled outcome comes from this branch.
        if (group != null) {
            // Declined definitely
            if ((numRequired + declinedCount + cancelledCount) > total
                    && (this.approvedCount + declinedCount + cancelledCount) >= total) {
                this.status = 30;
            } else if ((this.approvedCount >= numRequired)
                    && (this.approvedCount + declinedCount + cancelledCount)  >= total) {
                // approved definitely, satisfies required count
                this.status = 20;
            } else {
                // Reached only while some step is still undecided, even if approvals already meet
                // the requirement: total 3, required 2, approved 2 and one pending stays 10.
                this.status = 10;
            }
        } else {
            // Without a group, all steps must agree: two approved and one declined out of three
            // stays 10.
            if (approvedCount >= total) {
                this.status = 20;
            } else if (declinedCount >= total) {
                this.status = 30;
            } else if (cancelledCount >= total) {
                this.status = 40;
            } else {
                this.status = 10; // Waiting for voting
            }
        }
    }

    public BoardUserGroup getFirstAssignee() {
        if (steps == null || steps.isEmpty()) {
            return null;
        }
        return steps.get(0).getAssignee();
    }

    public List<User> getAssignees() {
        if (steps == null || steps.isEmpty()) {
            return null;
        }
        List<User> assignees = new ArrayList<>();
        for (Step step: this.steps) {
            assignees.add(step.getAssignee());
        }
        return assignees;
    }

    public int getApprovedCount() {
        return approvedCount;
    }

    /**
     * Without a group, builds a pluralized approver-count title from the step count.
     */
    public String getTitle() {
        if (group != null) {
            return group.getGroupName();
        }
        return ApplicationDelegate.getContext().getResources().
                getQuantityString(R.plurals.x_Approvers, steps.size(), steps.size());
    }

    /**
     * Returns the first step whose assignee is the current user, the same test that sets
     * currentUserInvolved.
     */
    public /* nullable */ Step getCurrentUserStep() {
        if (steps == null || steps.isEmpty()) {
            return null;
        }
        for (Step step : steps) {
            if (step.getAssignee().isMyself2()) {
                return step;
            }
        }
        return null;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    /**
     * Falls back to the step count when there is no group or the group asks for 0; a positive
     * group value is returned as is, even if it exceeds the step count.
     */
    public int getRequiredCount() {
        int required = group != null ? group.getReqAssignees() : 0;
        if (required == 0 && steps != null) {
            required = steps.size();
        }
        return required;
    }

    public int getStatus() {
        return status;
    }

    public /* nullable */ List<Step> getSteps() {
        return steps;
    }

    /**
     * Returns the type of the first step, or 0 when there are none.
     */
    public int getFirstRole() {
        if (steps == null || steps.isEmpty()) {
            return 0;
        }
        return steps.get(0).getType();
    }

    public boolean isDeclined() {
        return status == 30;
    }

    public boolean isApproved() {
        return status == 20;
    }

    public boolean isCurrentUserInvolved() {
        return currentUserInvolved;
    }

    public boolean hasMultipleSteps() {
        return steps != null && steps.size() > 1;
    }

}
