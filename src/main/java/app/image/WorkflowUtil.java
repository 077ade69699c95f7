/*
 * Answers permission and state questions about workflow steps and the items they carry:
 * transactions, Task2 to-dos and signature files. Most checks rebuild a Board or Workflow from an
 * item's object id and compare numeric status and type codes, so the same codes recur across
 * methods, and a flow status of 10 gates the turn, due-date and edit checks. isStepInProgress is
 * the shared test for whether a step's item has started, and the turn, withdraw and started checks
 * all use it. Other helpers sort steps by their float order number to find positions, the next
 * step, a preceding milestone or the earliest due date.
 */
package app.image;

import android.content.Context;
import android.os.Bundle;

import androidx.collection.ArraySet;

import app.binder.SessionManager;
import app.media.MediaUtils;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.MilestoneStepKt;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.Task2;
import app.model.TodoEntity;
import app.model.Transaction;
import app.model.UserBinder;
import app.model.Workflow;
import app.model.WorkflowMilestone;
import app.model.WorkflowRole;
import app.model.WorkflowStep;
import parcel.ParcelUtils;
import app.process.TransactionStepViews;

import com.talmelor.service.docusign.DocuSignUtil;
import com.belrazo.binder.ui.flow.step.NewFlowStepActivity;
import com.belrazo.binder.ui.vo.BinderWorkflowVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WorkflowUtil {

    /**
     * Matches values wrapped as ${...}, for example ${Client}; a null name throws
     * NullPointerException.
     */
    public static boolean isPlaceholder(String name) {
        return name.startsWith("${") && name.endsWith("}");
    }

    /**
     * Get the flow is completed or not based on the total steps
     * @return true if the flow has the mas total steps
     */
    public static boolean isFlowCompleted(Workflow workflow) {
        // 200 is also the cap passed to the limit alert in addStep, so reaching it blocks adding
        // steps there.
        return workflow.getTotalStepsForLimitCheck() >= 200;
    }

    /**
     * Returns false unless the flow status is 10, and past that point the step must not be null.
     * Only a step with status 10 is tested by its kind; any other step status gives false.
     */
    public static boolean isStepYourTurn(Workflow workflow, WorkflowStep step) {
        boolean yourTurn = false;
        if (workflow == null) {
            Log.w("WorkflowUtil", "isStepYourTurn: invalid workflow!");
            return false;
        }
        if (workflow.getStatus() != 10) {
            return yourTurn;
        }
        if (step.getStatus() == 10) {
            // A prepared step whose item has not started is decided by its editor alone, before
            // the item type is examined.
            if (step.isPrepared() && !isStepInProgress(step)) {
                return action.await.TransactionStepViews.hasActiveAssignee(step.getEditor());
            }
            EntityBase taskObject = step.getBaseObject();
            // Each branch casts the base item to the type its step kind implies, so a mismatched
            // item throws ClassCastException; a null item leaves the result false.
            if (BinderActionUtil.isCustomActionStep(step)) {
                if (taskObject != null) {
                    yourTurn = TransactionStepViews.isSequenceFinished((Transaction) taskObject);
                }
            } else if (step.getType() == 50) {
                if (taskObject != null) {
                    SigningTask pendingSigneeTask = ((SignatureFile) taskObject).getPendingSignee();
                    if (pendingSigneeTask != null) {
                        yourTurn = MediaUtils.hasContact(pendingSigneeTask);
                    }
                }
            } else if (step.getType() == 60) {
                if (taskObject != null) {
                    TodoEntity todoEntity = (Task2) taskObject;
                    if (todoEntity.getAssignee() != null) {
                        yourTurn = action.await.TransactionStepViews.Validator.isValid(todoEntity.getAssignee());
                    }
                }
            }
        }
        return yourTurn;
    }

    /**
     * Check your turn status of whole workflow.
     *
     * @param workflow The workflow object.
     * @return Your turn status.
     */
    public static boolean isYourTurnInFlow(Workflow workflow) {
        // Returns true as soon as one active step is the user's turn; the loop stops at the first
        // match.
        boolean activated = false;
        if (workflow.getStatus() != 10) {
            return activated;
        }
        List<WorkflowStep> steps = workflow.getActiveSteps();
        for (WorkflowStep step : steps) {
            if (isStepYourTurn(workflow, step)) {
                activated = true;
                break;
            }
        }
        return activated;
    }

    /**
     * Orders steps ascending by order number and returns 0 when the numbers are equal.
     */
    private static int compareStepIndex(WorkflowStep o1, WorkflowStep o2) {
        if (o1.getOrderNumber() == o2.getOrderNumber()) {
            return 0;
        } else if (o1.getOrderNumber() > o2.getOrderNumber()) {
            return 1;
        } else {
            return -1;
        }
    }

    private static int compareStepOrder(WorkflowStep o1, WorkflowStep o2) {
        return Float.compare(o1.getOrderNumber(), o2.getOrderNumber());
    }

    private static int compareStepPosition(WorkflowStep item1, WorkflowStep item2) {
        if (item1.getOrderNumber() == item2.getOrderNumber()) {
            return 0;
        } else if (item1.getOrderNumber() > item2.getOrderNumber()) {
            return 1;
        }
        return -1;
    }

    public static WorkflowStep getNextStep(Workflow workflow, WorkflowStep step) {
        // put all steps into a list and sort them
        List<WorkflowStep> allSteps = workflow.getActiveSteps();
        // The list from getActiveSteps is sorted in place and the step is found with equals; a
        // step that is missing from the list or already last gives null.
        Collections.sort(allSteps, (o1, o2) -> compareStepPosition(o1, o2));
        int position = allSteps.indexOf(step);
        if (position != -1 && position < allSteps.size() - 1) {
           return allSteps.get(position + 1);
        }
        return null;
    }

    public static void addStep(final Context context, final UserBinder binder, Bundle args) {
        if (binder != null) {
            // A board is built from the binder's id only to reach its workflow for the step-limit
            // check.
            Board board = new Board(binder.getBoardId());
            Workflow workflow = board.getWorkflow();
            if (workflow != null && WorkflowUtil.isFlowCompleted(workflow)) {
                BinderActionUtil.showStepLimitReachedAlert(context, workflow.getTotalStepsForLimitCheck(),
                        200, null);
                return;
            }
            Bundle bundle = new Bundle();
            // Caller arguments are copied first, so a UserBinderVO the caller supplies is kept
            // rather than replaced.
            if (args != null) {
                bundle.putAll(args);
            }
            if (!bundle.containsKey("UserBinderVO")) {
                bundle.putParcelable("UserBinderVO",
                        ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
            }
            // NewFlowStepActivity receives the add-step flag and a copy of the flow wrapped for
            // parcelling.
            bundle.putBoolean("arg_add_step_mode",true);
            BinderWorkflowVO flowVO = new BinderWorkflowVO();
            flowVO.copyFrom(workflow);
            bundle.putParcelable("BinderWorkflowVO", ParcelUtils.wrap(flowVO));
            context.startActivity(NewFlowStepActivity.createIntent(context, bundle));
        }
    }

    /**
     * To check flow can be edited or not
     *
     * @return flow can be edited or not
     */
    public static boolean canEditFlow(Workflow workflow) {
        if (workflow == null) {
            Log.w("WorkflowUtil", "allowUserToEdit: invalid flow!!");
            return false;
        }
        // Edit rights come from the board the flow belongs to, found by the flow's object id.
        Board board = new Board(workflow.getObjectId());
        return WorkflowUtil.canEditWithUser(board);
    }

    /**
     * To check step can be edited or not
     *
     * @return step can be edited or not
     */
    public static boolean canEditStep(WorkflowStep step) {
        if (step == null) {
            Log.w("WorkflowUtil", "allowUserToEdit: invalid step!!");
            return false;
        }
        Board board = new Board(step.getObjectId());
        return WorkflowUtil.canEditWithUser(board);
    }

    /**
     * Because && binds before ||, template managers qualify only on folder boards, while owners
     * and admins qualify on any board.
     */
    private static boolean canEditWithUser(Board board) {
        boolean isOwner = board.getOwner().isMyself2();
        boolean isAdmin = BinderActionUtil.isAdminPermissionGranted();
        boolean canEdit = (isOwner || isAdmin);
        return canEdit || board.isFolder() && SessionManager.getInstance().getPermissions().canManageTemplates();
    }

    public static boolean canAddStepAfter(Workflow workflow) {
        if (workflow == null) {
            Log.w("WorkflowUtil", "canAddStepAfter: invalid flow!");
            return false;
        }
        int status = workflow.getStatus();
        Log.d("WorkflowUtil", "canAddStepAfter: flowStatus={}", status);
        // Requires edit rights and a flow status of 20 or less; a null flow gives false before any
        // lookup.
        return canEditFlow(workflow) && status <= 20;
    }

    /**
     * Returns false for null, for read-only sessions and for transaction types 77 and 90. Items
     * tied to a step follow the step rules below; items without a step follow the general entity
     * rule.
     */
    public static boolean canEditContent(EntityBase task2) {
        if (task2 == null) {
            return false;
        }
        if (SessionManager.getInstance().getPermissions().isReadOnly()) {
            return false;
        }
        WorkflowStep step = null;
        boolean isUnstarted = false;
        boolean actionBtnClicked = false;
        if (task2 instanceof Transaction) {
            Transaction transaction = ((Transaction) task2);
            step = transaction.getWorkflowStep();
            int type = transaction.getType();
            if (type == 77 || type == 90) {
                return false;
            }
            if (type == 75) {
                if (DocuSignUtil.isUnlinked((Transaction) task2)) {
                    if (step != null && step.getStatus() == 10) {
                        // cannot edit this unlinked DocuSign envelope when its step is active
                        return false;
                    } else if (step == null && ((Transaction) task2).getStatus() == 10) {
                        // cannot edit this unlinked DocuSign envelope when it is active
                        return false;
                    }
                }
            }
            // A pending first item blocks editing in both branches below.
            actionBtnClicked = TransactionStepViews.isFirstItemPending((Transaction) task2);
            // The names are inverted here: isUnstarted holds isEnded, isCompleted or isFinished.
            // The no-step branch therefore allows edits only when that flag is false.
            isUnstarted = ((Transaction) task2).isEnded();
        } else if (task2 instanceof Task2) {
            step = ((Task2) task2).getWorkflowStep();
            isUnstarted = ((Task2) task2).isCompleted();
        } else if (task2 instanceof SignatureFile) {
            step = ((SignatureFile) task2).getWorkflowStep();
            isUnstarted = ((SignatureFile) task2).isFinished();
        }
        Log.d("WorkflowUtil", "canEditContent: actionBtnClicked={}", actionBtnClicked);
        boolean isOwner = new Board(task2.getObjectId()).getOwner().isMyself2();
        // With a step, the result needs the step's edit rights, a flow status of 10, no pending
        // first item and a step status of at most 10.
        if (step != null) {
            Workflow workflow = new Workflow(step.getObjectId(), step.getWorkflow());
            int flowStatus = workflow.getStatus();
            int stepStatus = step.getStatus();
            Log.d("WorkflowUtil", "canEditContent: flowStatus={}, stepStatus={}", flowStatus, stepStatus);
            return canEditStep(step) && flowStatus == 10 && !actionBtnClicked && stepStatus <= 10;
        } else {
            // Entity types other than the three above reach this branch with both flags false, so
            // canEditEntity alone decides for them.
            return BinderActionUtil.canEditEntity(isOwner, task2) && !isUnstarted && !actionBtnClicked;
        }
    }

    /**
     * Applies the same test as the step branch of canEditContent, without the pending-item check;
     * a null step throws NullPointerException.
     */
    public static boolean canEditStepContent(WorkflowStep step) {
        Workflow workflow = new Workflow(step.getObjectId(), step.getWorkflow());
        int flowStatus = workflow.getStatus();
        int stepStatus = step.getStatus();
        Log.d("WorkflowUtil", "canEditContent: flowStatus={}, stepStatus={}", flowStatus, stepStatus);
        return canEditStep(step) && flowStatus == 10 && stepStatus <= 10;
    }

    /**
     * Withdrawal needs a non-mock board-type item, the social login permission, and a flow whose
     * status is below 20.
     */
    public static boolean canWithdraw(EntityBase task) {
        if (task == null || task.isMock()) {
            return false;
        }
        Board board = new Board(task.getObjectId());
        if (!board.isBoardType()) {
            return false;
        }
        // Disable widthdraw if socialLogin is disabled
        if(!SessionManager.getInstance().getPermissions().canUseSocialLogin()) {
            return false;
        }
        Workflow workflow = board.getWorkflow();
        if (workflow == null || workflow.getStatus() >= 20) {
            return false;
        }
        // Transactions and signature files also need their step in progress plus an allowed status
        // (10 or 40 for transactions, 20 or 40 for signature files). A Task2 only needs to be
        // incomplete and has no step check; any other type gives false.
        if (task instanceof Transaction) {
            int transactionStatus = ((Transaction) task).getStatus();
            WorkflowStep step = ((Transaction) task).getWorkflowStep();
            return WorkflowUtil.isStepInProgress(step) && (transactionStatus == 10
                    || transactionStatus == 40);
        } else if (task instanceof SignatureFile) {
            WorkflowStep step = ((SignatureFile) task).getWorkflowStep();
            int fileStatus = ((SignatureFile) task).getStatus2();
            return WorkflowUtil.isStepInProgress(step) && (fileStatus == 20
                    || fileStatus == 40);
        } else if (task instanceof Task2) {
            return !((Task2) task).isCompleted();
        }
        return false;
    }

    /**
     * Needs step edit rights and a flow status below 30; the flow status is not looked at when
     * edit rights are missing.
     */
    public static boolean canRemoveStep(WorkflowStep step) {
        if (step == null) {
            Log.w("WorkflowUtil", "canRemoveStep: invalid step!");
            return false;
        }
        if (canEditStep(step)) {
            Workflow workflow = new Workflow(step.getObjectId(), step.getWorkflow());
            int flowStatus = workflow.getStatus();
            int stepStatus = step.getStatus();
            boolean canRemove = true;
            // A step cannot be removed when it is type 76 with status 10, when its item is a
            // signature file in progress, or when it is type 70 with a transaction status of 30.
            if (step.getType() == 76 && stepStatus == 10) {
                canRemove = false;
            } else {
                EntityBase base = step.getBaseObject();
                if (base != null && base instanceof SignatureFile && ((SignatureFile) base).isInProgress()) {
                    canRemove = false;
                } else if (base != null && step.getType() == 70
                        && ((Transaction) base).getStatus() == 30){
                    canRemove = false;
                }
            }
            Log.d("WorkflowUtil", "canRemoveStep: flowStatus={}, stepStatus={}, canRemove={}", flowStatus, stepStatus, canRemove);
            return flowStatus < 30 && canRemove;
        } else {
            return false;
        }
    }

    /**
     * Signature files can never be reopened, because differentType is forced to false for them. A
     * transaction counts as completed at status 30.
     */
    public static boolean canReopenContent(EntityBase taskObject) {
        if (taskObject == null) {
            return false;
        }
        WorkflowStep workflowStep = null;
        boolean isCompleted = false;
        boolean differentType = true;
        if (taskObject instanceof Transaction) {
            Transaction transaction = (Transaction) taskObject;
            workflowStep = transaction.getWorkflowStep();
            isCompleted = (transaction.getStatus() == 30);
            int type = transaction.getType();
            // These transaction types cannot be reopened
            differentType = (type != 78
                    && type != 77
                    && type != 75
                    && type != 0
                    && type != 80
                    && type != 90);
        } else if (taskObject instanceof Task2) {
            // Task2 items keep differentType true, so only completion and edit rights decide for
            // them.
            workflowStep = ((Task2) taskObject).getWorkflowStep();
            isCompleted = ((Task2) taskObject).isCompleted();
        } else if (taskObject instanceof SignatureFile) {
            workflowStep = null;
            differentType = false;
        }
        Board board = new Board(taskObject.getObjectId());
        boolean isOwner = board.getOwner().isMyself2();
        // With a step, only edit rights, a step status of 20 and an allowed type count; completion
        // is not checked, and the flow status is read only for the log.
        if (workflowStep != null) {
            Workflow workflow = new Workflow(workflowStep.getObjectId(), workflowStep.getWorkflow());
            int flowStatus = workflow.getStatus();
            int stepStatus = workflowStep.getStatus();
            Log.d("WorkflowUtil", "canReopenContent: flowStatus={}, stepStatus={}", flowStatus, stepStatus);
            return BinderActionUtil.canEditEntity(isOwner, taskObject)
                    && (stepStatus == 20) && differentType;
        } else {
            // Without a step, the item must be completed, editable and of an allowed type, and
            // board.isAcd() must be false.
            return (isCompleted
                    && BinderActionUtil.canEditEntity(isOwner, taskObject)
                    && differentType)
                    && !board.isAcd();
        }
    }

    /**
     * Short-circuit order makes a null flow or step return false with no further calls. Otherwise
     * the flow status must be 10 or less, isAbMainBranch must be true and isParentAbStepCompleted
     * must be false.
     */
    public static boolean canStartStep(Workflow workflow, WorkflowStep step) {
        return (workflow != null
                && workflow.getStatus() <= 10
                && step != null && step.isAbMainBranch()
                && !step.isParentAbStepCompleted());
    }

    /**
     * Collects the distinct user ids of non-role assignees across all steps, not only the active
     * ones; the set drops duplicates when one user is on several steps.
     */
    public static Set<String> getParticipantNames(Workflow workflow){
        Set<String> userIds = new ArraySet<>();

        //For userIds
        for (WorkflowStep step : workflow.getSteps()) {
            for (BoardUserGroup userId: step.getNonRoleAssignees()) {
                userIds.add(userId.getUserId());
            }
        }

        return userIds;
    }

    /**
     * Gives the 1-based position of the task's step among active steps sorted by order number. It
     * returns 0 for any parallel flow, and -1 when the board is null, is not board type, has no
     * workflow, or no step carries the task.
     */
    public static int getStepIndex(Board board, EntityBase task){
        if(board == null){
            return -1;
        }
        //Step index should only be calculated for Board entity
        if(board.isBoardType()) {
            Workflow workflow = board.getWorkflow();
            if (workflow != null) {
                if(workflow.isProcessInParallel()){
                    return 0;
                } else {
                    List<WorkflowStep> steps = workflow.getActiveSteps();
                    Collections.sort(steps, (item1, item2) -> compareStepIndex(item1, item2));
                    for(int i=0; i<steps.size(); i++){
                        // Example: order numbers 2, 1 and 3 sort to 1, 2 and 3, so the task on the
                        // step numbered 2 returns 2. Every active step needs a base object, since
                        // equals is called on it.
                        if(steps.get(i).getBaseObject().equals(task)){
                            return i+1;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first role whose name equals roleName, or null for a null flow or no match;
     * roleName must not be null.
     */
    public static WorkflowRole findVariable(Workflow flow, String roleName){
        if (flow == null) return null;
        for(WorkflowRole role: flow.getRoles()){
            if(roleName.equals(role.getRoleName())){
                return role;
            }
        }
        return null;
    }

    /**
     * Uses the same search as findVariable, but returns the role's label on a match and the
     * localized Unassigned text on a miss or a null flow.
     */
    public static String getAssigneeName(Context context, Workflow flow, String roleName){
        WorkflowRole workflowRole = null;
        if(flow != null){
            for(WorkflowRole role: flow.getRoles()){
                if(roleName.equals(role.getRoleName())){
                    workflowRole = role;
                    break;
                }
            }
        }
        return  workflowRole == null ? context.getString(R.string.Unassigned) : workflowRole.getRoleLabel();
    }

    /**
     * Returns 0 for a null workflow, when the flow or step status is not 10, for step kinds other
     * than custom action, 50 and 60, or when the step has no item. Otherwise the date read depends
     * on the item: a transaction's expiration date, a signature file's due date or a Task2
     * timestamp.
     */
    public static long getStepDueDate(Workflow workflow, WorkflowStep step) {
        long timeDue = 0;
        if (workflow == null) {
            Log.w("WorkflowUtil", "getStepDueDate: invalid workflow!");
            return timeDue;
        }
        if (workflow.getStatus() == 10 && step.getStatus() == 10) {
            if (BinderActionUtil.isCustomActionStep(step)) {
                if (step.getBaseObject() != null) {
                    timeDue = ((Transaction) step.getBaseObject()).getExpirationDate();
                }
            } else if (step.getType() == 50) {
                if (step.getBaseObject() != null && step.getBaseObject() != null) {
                    timeDue = ((SignatureFile) step.getBaseObject()).getDueDate();
                }
            } else if (step.getType() == 60) {
                if (step.getBaseObject() != null && step.getBaseObject() != null) {
                    timeDue = ((Task2) step.getBaseObject()).getTimestamp();
                }
            }
        }
        return timeDue;
    }

    public static int getStepPosition(Workflow flow, WorkflowStep step) {
        // Milestones are converted to steps and merged with the active steps in a copy, so
        // positions count milestones too. Example: steps at 1 and 3 with a milestone at 2 put the
        // step at 3 in position 2. A missing step gives -1.
        List<WorkflowStep> allSteps = new ArrayList<>(flow.getActiveSteps());
        for (WorkflowMilestone milestone : flow.getMilestones()) {
            allSteps.add(MilestoneStepKt.toStep(milestone));
        }
        Collections.sort(allSteps, (o1, o2) -> compareStepOrder(o1, o2));
        return allSteps.indexOf(step);
    }

    /**
     * Expects milestones in ascending order number, since the loop stops at the first one past the
     * step. For milestones at 1, 4 and 6 and a step at 5 it returns the one at 4; it returns null
     * when every milestone lies after the step.
     */
    public static WorkflowMilestone findMilestoneBefore(WorkflowStep step, List<WorkflowMilestone> milestones) {
        WorkflowMilestone result = null;
        float order = step.getOrderNumber();
        for (WorkflowMilestone milestone : milestones) {
            if (milestone.getOrderNumber() <= order) {
                result = milestone;
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Get the minimum date of all steps
     * @return the due date of flow
     */
    public static long getFlowDueDate(Workflow workflow) {
        // Only a flow with status 10 has a due date; any other flow gives 0.
        long dueDate = 0;
        if (workflow.getStatus() == 10) {
            List<WorkflowStep> allSteps = workflow.getActiveSteps();
            for (WorkflowStep step :allSteps) {
                long nextdate = getStepDueDate(workflow, step);
                // Keeps the smallest non-zero step date: for dates 0, 500 and 300 the value goes
                // 0, then 500, then 300. A zero can replace only a zero, so a result of 0 means no
                // step has a date.
                if (dueDate == 0 || (dueDate > nextdate && nextdate != 0)) {
                   dueDate = nextdate;
                }
            }
        }
        return dueDate;
    }

    public static boolean isValidTime(long time) {
        // True only for a positive time that DateFormatUtils.isToday accepts.
        return 0 < time && DateFormatUtils.isToday(time);
    }

    /**
     * Check active status of the task2 item.
     *
     * @param task2 The task2 item with active or checked status.
     * @return Active status of the task2 item.
     */
    public static boolean isTaskActive(Transaction task2) {
        int type = task2.getType();
        // True only for types 78, 75 and 77.
        return  (type == 78
                || type == 75
                || type == 77);
    }

    public static boolean isPastDue(long timestamp) {
        // Past due means positive, not in the future and not today, so an earlier hour of the
        // current day is not yet past due.
        return 0 < timestamp && timestamp <= System.currentTimeMillis()
                && !WorkflowUtil.isValidTime(timestamp);
    }

    /**
     * Check the started status of the task2 item.
     *
     * @param task2 The todo item with checked status.
     * @return Started status of the task2 item.
     */
    public static boolean isTaskStarted(Transaction task2) {
        if (task2 == null) {
            return false;
        }
        WorkflowStep step = task2.getWorkflowStep();
        // A linked step decides through isStepInProgress; a transaction without a step counts as
        // started at status 10 or above.
        if (step != null) {
            return isStepInProgress(step);
        } else {
            return task2.getStatus() >= 10;
        }
    }

    public static boolean isStepInProgress(WorkflowStep step) {
        if (step == null) {
            return false;
        }
        EntityBase base = step.getBaseObject();
        // Each item type has its own threshold: a mock item needs a step status of 6 or more, a
        // transaction its own status of 10 or more, and a signature file a status2 of 20 or more.
        // Any other item, such as a Task2, gives false, and so does a missing item.
        boolean result = base != null && (base.isMock()
                ? step.getStatus() >= 6
                : (base instanceof Transaction)
                ? ((Transaction) base).getStatus() >= 10
                : (base instanceof SignatureFile)
                ? ((SignatureFile) base).getStatus2() >= 20
                : false);
        return result;
    }

    // The chat menu calls these under its own names.

    public static boolean canEdit(Transaction transaction) {
        return canEditContent(transaction);
    }

    public static boolean canReopen(Transaction transaction) {
        return canReopenContent(transaction);
    }

    public static boolean canReopen(SignatureFile file) {
        return canReopenContent(file);
    }
}
