package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;

import com.belrazo.binder.ui.action.ActionViewModel;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.WorkflowStepVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import api.Remote;
import app.actionitem.AppEntry;
import app.binder.BinderInteractor;
import app.binder.ResultCallback2;
import app.binder.SessionManager;
import app.contentlibrary.ContentLibraryListFragment;
import app.feed.model.ContactInfo;
import app.media.MediaUtils;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.Task2;
import app.model.TodoEntity;
import app.model.Transaction;
import app.model.User;
import app.model.Workflow;
import app.model.WorkflowStep;
import app.model.WorkflowVariable;
import app.process.TransactionStepViews;
import app.update.TracerManager;
import dialog.AlertDialogBuilder;
import flow.Invitees;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import parcel.ParcelUtils;

/**
 * Helpers of the action screens (to-dos, e-signs and the transaction actions: approval,
 * acknowledgement, file request, forms, DocuSign, web apps, integrations, decisions, waits) and
 * of the flow steps that hold them: whose turn it is, who may reassign or edit, their type names
 * and icons, the alerts shown when an action changes under the user, and the screens that create,
 * edit or reassign them.
 * <p>
 * Transaction types: 10 approval, 20 acknowledgement, 30 file request, 40 meeting request, 50
 * form, 70 PDF form, 75 DocuSign, 77 web app, 78 integration, 79 to-do, 80 decision, 90 wait
 * (200 is the plain to-do of the new-action screen). Flow step types: 20 form, 30 file request,
 * 31 meeting request, 40 approval, 41 acknowledgement, 50 e-sign, 60 to-do, 70 DocuSign, 72 web
 * app, 73 integration, 74 to-do, 75 decision, 76 wait, 77 PDF form.
 */
public class BinderActionUtil {

    private static final String TAG = "BinderActionUtil";

    /** Detail status of an action that was marked as completed (skipped) rather than done. */
    private static final int DETAIL_STATUS_MARKED_COMPLETED = 50;

    protected BinderActionUtil() {
    }

    /**
     * Whether the action was marked as completed (skipped) instead of being carried out.
     */
    public static boolean isSignatureCompleted(EntityBase entity) {
        if (entity instanceof Transaction) {
            return ((Transaction) entity).getDetailStatus() == DETAIL_STATUS_MARKED_COMPLETED;
        }
        if (entity instanceof SignatureFile) {
            return ((SignatureFile) entity).getDetailStatus() == DETAIL_STATUS_MARKED_COMPLETED;
        }
        if (entity instanceof TodoEntity) {
            return ((TodoEntity) entity).getDetailStatus() == DETAIL_STATUS_MARKED_COMPLETED;
        }
        return false;
    }

    /**
     * Whether the action waits on the signed-in user (or the user's team): the to-do's assignee,
     * the e-sign's pending signer, the transaction's current step.
     */
    public static boolean isActionYourTurn(EntityBase entity) {
        if (entity instanceof TodoEntity) {
            BoardUserGroup assignee = ((TodoEntity) entity).getAssignee();
            return assignee != null && (assignee.isMyself2() || assignee.isMyTeam());
        }
        if (entity instanceof SignatureFile) {
            SigningTask pending = ((SignatureFile) entity).getPendingSignee();
            return MediaUtils.hasContact(pending);
        }
        if (entity instanceof Transaction) {
            return TransactionStepViews.isSequenceFinished((Transaction) entity);
        }
        return false;
    }

    /**
     * A placeholder action: a step of a flow template not started yet, with no real action
     * behind it.
     */
    public static boolean isPlaceholder(EntityBase entity) {
        return entity != null && entity.isMock();
    }

    /**
     * Whether a flow step holds a transaction action (any step but e-sign and to-do).
     */
    public static boolean isCustomActionStep(WorkflowStep step) {
        return step != null && step.getBaseObject() instanceof Transaction;
    }

    /**
     * In a flow, a step's action may be changed only while the flow is open.
     */
    public static boolean isActionAllowed(boolean isWorkflowOpen, EntityBase entity) {
        if (entity == null) {
            return false;
        }
        WorkflowStep step = null;
        if (entity instanceof Transaction) {
            step = ((Transaction) entity).getWorkflowStep();
        } else if (entity instanceof SignatureFile) {
            step = ((SignatureFile) entity).getWorkflowStep();
        } else if (entity instanceof Task2) {
            step = ((Task2) entity).getWorkflowStep();
        }
        return step == null || isWorkflowOpen;
    }

    /** Whether the signed-in user is an admin of the organization. */
    public static boolean isAdminPermissionGranted() {
        return SessionManager.getInstance().getCurrentUser().isAdmin();
    }

    /**
     * Whether the signed-in user may reassign an action: the binder's owner, the action's creator,
     * an org admin, or (when {@code includeAssignee}) its present assignee.
     */
    public static boolean canReassignAction(User owner, User creator, User assignee, boolean includeAssignee) {
        if (owner != null && owner.isMyself2()) {
            return true;
        }
        if (creator != null && creator.isMyself2()) {
            return true;
        }
        if (isAdminPermissionGranted()) {
            return true;
        }
        return includeAssignee && assignee != null && (assignee.isMyself2() || assignee.isMyTeam());
    }

    /**
     * Whether the signed-in user may edit the action: the binder's owner, its creator or an admin.
     */
    public static boolean canEditEntity(boolean isOwner, EntityBase entity) {
        if (isOwner || isAdminPermissionGranted()) {
            return true;
        }
        BoardUserGroup creator = creatorOf(entity);
        return creator != null && creator.isMyself2();
    }

    /**
     * Whether the signed-in user may delete the action: write access to the binder, and being its
     * creator or an admin.
     */
    public static boolean hasDeletePermission(boolean hasWritePermission, EntityBase entity) {
        if (!hasWritePermission) {
            return false;
        }
        BoardUserGroup creator = creatorOf(entity);
        return (creator != null && creator.isMyself2()) || isAdminPermissionGranted();
    }

    private static BoardUserGroup creatorOf(EntityBase entity) {
        if (entity instanceof Transaction) {
            return ((Transaction) entity).getCreator();
        }
        if (entity instanceof SignatureFile) {
            return ((SignatureFile) entity).getCreator();
        }
        if (entity instanceof TodoEntity) {
            return ((TodoEntity) entity).getCreator();
        }
        return null;
    }

    /**
     * The members of the binder that hold pending actions of its flow, by their effective id
     * (BoardUserGroup.getEffectiveId()): each state is locked (the member can't be removed before
     * the actions are reassigned); an e-sign or DocuSign signer can't be replaced by a team
     * (isValidFor(false) false) and a preparer only by an internal user (isEnabled() false).
     */
    public static Map<String, FormFieldState> getBinderUserStates(Board binder) {
        Map<String, FormFieldState> states = new HashMap<>();
        Workflow workflow = binder == null ? null : binder.getWorkflow();
        if (workflow == null || workflow.getStatus() != 10) {
            return states;
        }
        for (WorkflowStep step : workflow.getActiveSteps()) {
            if (step.getStatus() > 10) {
                continue;
            }
            boolean noTeam = step.getType() == 50 || step.getType() == 70;
            for (BoardUserGroup assignee : step.getAssignees()) {
                FormFieldState state = stateOf(states, assignee);
                if (state != null && noTeam) {
                    state.markViewerOnly();
                }
            }
            FormFieldState editorState = stateOf(states, step.getEditor());
            if (editorState != null) {
                editorState.markPrintOnly();
            }
        }
        return states;
    }

    private static FormFieldState stateOf(Map<String, FormFieldState> states, BoardUserGroup member) {
        if (member == null || TextUtils.isEmpty(member.getEffectiveId())) {
            return null;
        }
        FormFieldState state = states.get(member.getEffectiveId());
        if (state == null) {
            state = new FormFieldState(member.getEffectiveId()).markReadOnly();
            states.put(member.getEffectiveId(), state);
        }
        return state;
    }

    /** The name of a transaction type (and its integration sub type). */
    public static String getActionStatusText(int type, String subType) {
        Context context = appContext();
        switch (type) {
            case 10:
                return context.getString(R.string.Approval);
            case 20:
                return context.getString(R.string.Acknowledgement);
            case 30:
                return context.getString(R.string.File_Request);
            case 40:
                return context.getString(R.string.Meeting_Request);
            case 50:
                return context.getString(R.string.Form);
            case 70:
                return context.getString(R.string.PDF_Form);
            case 75:
                return context.getString(R.string.DocuSign);
            case 77:
                return context.getString(R.string.Web_App);
            case 78:
                return "Jumio".equals(subType) ? context.getString(R.string.Jumio) : context.getString(R.string.Integration);
            case 79:
            case 200:
                return context.getString(R.string.To_Do_);
            case 80:
                return context.getString(R.string.Decision);
            case 90:
                return context.getString(R.string.Wait);
            default:
                return context.getString(R.string.Transaction);
        }
    }

    public static String getActionName(int type, String subType) {
        return getActionStatusText(type, subType);
    }

    /** The icon of a transaction type (and its integration sub type). */
    public static int getActionIconRes(int type, String subType) {
        switch (type) {
            case 10:
                return R.drawable.ic_action_type_approval;
            case 20:
                return R.drawable.ic_action_type_ackownledgement;
            case 30:
                return R.drawable.ic_action_type_file_request;
            case 40:
                return R.drawable.ic_action_type_meet_request;
            case 50:
                return R.drawable.ic_action_type_form_request;
            case 70:
                return R.drawable.ic_action_type_pdf_form;
            case 75:
                return R.drawable.ic_action_type_docusign;
            case 77:
                return R.drawable.ic_action_type_launch_web_app;
            case 78:
                return "Jumio".equals(subType) ? R.drawable.ic_action_type_jumio : R.drawable.ic_action_type_transaction;
            case 79:
            case 200:
                return R.drawable.ic_action_type_to_do;
            case 80:
                return R.drawable.ic_action_type_decision;
            case 90:
                return R.drawable.ic_action_type_wait;
            default:
                return R.drawable.ic_action_type_transaction;
        }
    }

    public static int getSummaryIconRes(int type) {
        return getActionIconRes(type, null);
    }

    public static int getTransactionIconRes(Transaction transaction) {
        return getActionIconRes(transaction.getType(), transaction.getSubType());
    }

    public static int getTransactionIcon(Transaction transaction) {
        return getTransactionIconRes(transaction);
    }

    public static int getTypeIcon(Transaction transaction) {
        return getTransactionIconRes(transaction);
    }

    /**
     * The type name of the transaction; in running text ({@code capitalized} false) a plain word
     * starts in lower case ("approval"), names such as "PDF Form" or "DocuSign" stay as they are.
     */
    public static String getTransactionTypeName(Transaction transaction, boolean capitalized) {
        String name = getActionStatusText(transaction.getType(), transaction.getSubType());
        if (capitalized || name.length() < 2 || Character.isUpperCase(name.charAt(1))
                || name.indexOf(' ') > 0 && Character.isUpperCase(name.charAt(name.indexOf(' ') + 1))) {
            return name;
        }
        return name.substring(0, 1).toLowerCase(Locale.getDefault()) + name.substring(1);
    }

    public static String getTransactionTypeName(Transaction transaction) {
        return getTransactionTypeName(transaction, true);
    }

    public static String getTypeName(Transaction transaction) {
        return getTransactionTypeName(transaction, true);
    }

    public static String getNameOf(Transaction transaction) {
        return getTransactionTypeName(transaction, true);
    }

    /**
     * The title of an integration action: the name its app gives it (its title), else its type
     * name.
     */
    public static String getTransactionTitle(Transaction transaction) {
        String title = transaction.getTitle();
        return TextUtils.isEmpty(title) ? getTransactionTypeName(transaction, true) : title;
    }

    /** The transaction type that a flow step of that type creates. */
    private static int actionTypeOfStep(int stepType) {
        switch (stepType) {
            case 20:
                return 50;
            case 31:
                return 40;
            case 40:
                return 10;
            case 41:
                return 20;
            case 60:
                return 200;
            case 70:
                return 75;
            case 72:
                return 77;
            case 73:
                return 78;
            case 74:
                return 79;
            case 75:
                return 80;
            case 76:
                return 90;
            case 77:
                return 70;
            default:
                return stepType;
        }
    }

    /** The icon of a flow step of that type (its action's icon when the step holds a transaction). */
    public static int getActionIconForType(int stepType, EntityBase baseObject) {
        if (stepType == 50) {
            return R.drawable.ic_action_type_esign;
        }
        if (stepType == 60) {
            return R.drawable.ic_action_type_to_do;
        }
        if (baseObject instanceof Transaction && ((Transaction) baseObject).getType() != 0) {
            return getTransactionIconRes((Transaction) baseObject);
        }
        return getActionIconRes(actionTypeOfStep(stepType), null);
    }

    public static int getStepTypeIcon(int stepType) {
        return getActionIconForType(stepType, null);
    }

    /** The type name of a flow step. */
    public static String getStepTypeText(WorkflowStep step, boolean capitalized) {
        int type = step.getType();
        String name;
        if (type == 50) {
            name = appContext().getString(R.string.E_Sign);
        } else {
            EntityBase base = step.getBaseObject();
            if (base instanceof Transaction && ((Transaction) base).getType() != 0) {
                return getTransactionTypeName((Transaction) base, capitalized);
            }
            name = getActionStatusText(actionTypeOfStep(type), step.getTransactionSubType());
        }
        return name;
    }

    public static String getStepTypeLabel(WorkflowStep step) {
        return getStepTypeText(step, true);
    }

    public static String getStepLabel(WorkflowStep step) {
        return getStepTypeText(step, false);
    }

    /** The name of a flow step: the title of its action, else the step's own name. */
    public static String getWorkflowStepName(WorkflowStep step) {
        String title = step.getTitle();
        return TextUtils.isEmpty(title) ? step.getName() : title;
    }

    /** The name of a flow step, else (when {@code withType}) its type name. */
    public static String getDisplayName(WorkflowStep step, boolean withType) {
        String name = getWorkflowStepName(step);
        if (TextUtils.isEmpty(name) && withType) {
            return getStepTypeText(step, false);
        }
        return name;
    }

    /**
     * The workspace variables of the flow the transaction belongs to (the values a web app is
     * handed), or null when the binder runs no flow.
     */
    public static List<WorkflowVariable> loadWorkflowSteps(Transaction transaction) {
        Workflow workflow = new Board(transaction.getObjectId()).getWorkflow();
        if (workflow == null) {
            return null;
        }
        Remote.ApiClient client = TracerManager.getTracer();
        List<String> ids = client.getStringListProperty(workflow.getObjectId(), workflow.getId(), "variables");
        List<WorkflowVariable> variables = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                WorkflowVariable variable = new WorkflowVariable(workflow.getObjectId(), id);
                if (variable.getCustomType() == WorkflowVariable.VariableType.VAR_TYPE_WORKSPACE_VARIABLE.getValue()) {
                    variables.add(variable);
                }
            }
        }
        return variables;
    }

    /** Starts the new-action screen for a transaction of that type, as a step of the step's flow. */
    public static void startNewAction(Context context, WorkflowStep step, int actionType, int position) {
        context.startActivity(NewActionActivity.Companion.createStepIntent(context, step.getObjectId(),
                actionType, step, position, null));
    }

    /** Starts the new to-do screen, as a step of the step's flow. */
    public static void startNewTodo(Context context, WorkflowStep step, int position) {
        startNewAction(context, step, 200, position);
    }

    /** Starts the new integration action screen for that integration service. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void startIntegrationAction(Context context, WorkflowStep step, int actionType, int position,
                                              Class serviceType) {
        context.startActivity(NewActionActivity.Companion.createStepIntent(context, step.getObjectId(),
                actionType, step, position, serviceType));
    }

    /**
     * The next step of adding a flow step: the content library of that step type, where the user
     * picks a template or starts a new action (its result comes back under {@code requestCode}).
     */
    public static void handleNextClick(Activity activity, Bundle extras, WorkflowStep step, int stepType, int requestCode) {
        Bundle args = new Bundle();
        if (extras != null) {
            args.putAll(extras);
        }
        args.putInt("arg_action_type", stepType);
        args.putString("binder_id", step.getObjectId());
        WorkflowStepVO vo = new WorkflowStepVO();
        vo.copyFrom(step);
        args.putParcelable("WorkflowStepVO", ParcelUtils.wrap(vo));
        UIDeviceHelper.showFragmentForResult(activity, requestCode, MXStackActivity.class,
                ContentLibraryListFragment.class.getName(), args, ContentLibraryListFragment.class.getName());
    }

    /**
     * Opens the form (or PDF form) of a flow step for editing in the content library of its type;
     * with {@code reassign}, {@code reassigner} first makes the signed-in user the preparer and
     * calls back when that is done.
     */
    public static void launchActionWithReassign(Context context, Bundle args, WorkflowStep step, int stepType,
                                                boolean reassign, Function1<Function0<Unit>, Unit> reassigner) {
        Runnable open = () -> {
            Bundle bundle = new Bundle();
            if (args != null) {
                bundle.putAll(args);
            }
            bundle.putInt("arg_action_type", stepType);
            if (step != null) {
                bundle.putString("binder_id", step.getObjectId());
                WorkflowStepVO vo = new WorkflowStepVO();
                vo.copyFrom(step);
                bundle.putParcelable("WorkflowStepVO", ParcelUtils.wrap(vo));
            }
            UIDeviceHelper.startFragment(context, MXStackActivity.class, ContentLibraryListFragment.class.getName(),
                    bundle, ContentLibraryListFragment.class.getName());
        };
        if (reassign && reassigner != null) {
            reassigner.invoke(() -> {
                open.run();
                return Unit.INSTANCE;
            });
        } else {
            open.run();
        }
    }

    public static void launchActionWithReassign(Context context, Bundle args, WorkflowStep step, int stepType,
                                                boolean reassign) {
        launchActionWithReassign(context, args, step, stepType, reassign, null);
    }

    /** Opens the link in the browser. */
    public static void openUrlExternally(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "openUrlExternally: no browser for {}", url);
        }
    }

    /** Opens the link in the app's own browser screen. */
    public static void openInsideWebView(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        AppEntry entry = new AppEntry();
        entry.setIdentity("default");
        entry.setType(1);
        entry.setUrl(url);
        context.startActivity(BrowserActivity.createIntent(context, entry));
    }

    /**
     * The picker of the member an action is reassigned to.
     *
     * @param isInternalOnly only internal users are offered (ACD channels)
     * @param isShowTeam teams are offered
     * @param isShowChannel the binder's members are offered
     * @param existUserIds users not to offer again
     * @param isCurrentAssignee the action is held by {@code current} now
     */
    public static Intent createReassignIntent(Context context, String binderId, User current, boolean isInternalOnly,
                                              boolean isShowTeam, boolean isShowChannel, List<String> existUserIds,
                                              boolean isCurrentAssignee) {
        Intent intent = new Intent(context, ReassignMemberActivity.class);
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(new Board(binderId));
        intent.putExtra("BinderObjectVO", ParcelUtils.wrap(binderVO));
        intent.putExtra("arg_is_show_internal_only", isInternalOnly);
        intent.putExtra("is_show_team", isShowTeam);
        intent.putExtra("is_role_support", isShowChannel);
        if (existUserIds != null) {
            intent.putStringArrayListExtra("arg_exist_user_ids", new ArrayList<>(existUserIds));
        }
        if (isCurrentAssignee && current != null) {
            intent.putExtra("current_assignee_user_id", current.getUserId());
        }
        return intent;
    }

    public static Intent createSelectContactsIntent(Context context, String binderId, User current, boolean isInternalOnly,
                                                    boolean isShowTeam, boolean isShowChannel, List<String> existUserIds,
                                                    boolean isCurrentAssignee) {
        return createReassignIntent(context, binderId, current, isInternalOnly, isShowTeam, isShowChannel,
                existUserIds, isCurrentAssignee);
    }

    /**
     * The picker of an e-sign's new signer ({@code fromSignature}: an individual is checked with
     * addSignatureAssignee before the pick is returned).
     */
    public static Intent buildReassignIntent(Context context, String binderId, User current, boolean fromSignature,
                                             boolean isInternalOnly, boolean isShowTeam, boolean isShowChannel,
                                             List<String> existUserIds, boolean isCurrentAssignee) {
        Intent intent = createReassignIntent(context, binderId, current, isInternalOnly, isShowTeam, isShowChannel,
                existUserIds, isCurrentAssignee);
        intent.putExtra("arg_is_from_signature", fromSignature);
        return intent;
    }

    /** The user picked in the reassign picker, or null (no pick). */
    private static User pickedUser(ActivityResult result) {
        if (result == null || result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return null;
        }
        ContactInfo<?> contact = result.getData().getParcelableExtra("contact");
        if (contact == null || !(contact.getItem() instanceof User)) {
            return null;
        }
        return (User) contact.getItem();
    }

    /** Hands the user picked in the reassign picker to the callback (nothing when no one was picked). */
    public static void handleContactPickResult(ActivityResult result, String binderId, ResultCallback2<User> callback) {
        User user = pickedUser(result);
        if (user != null && callback != null) {
            callback.onResult(user);
        }
    }

    /**
     * After a reassign pick: the picked user joins the binder if not a member yet, then
     * {@code onDone} runs (the steps are reloaded).
     */
    public static void handleReassignResult(ActivityResult result, String binderId, Runnable onDone) {
        User user = pickedUser(result);
        if (user == null) {
            return;
        }
        Board binder = new Board(binderId);
        if (user instanceof BoardUserGroup || TextUtils.isEmpty(user.getUserId())
                || binder.getBoardUser(user.getUserId()) != null) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        addToBinder(binder, user.getUserId(), new ResultCallback2<Void>() {
            @Override
            public void onResult(Void unused) {
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "handleReassignResult: invite failed, code={}, msg={}", errorCode, message);
            }
        });
    }

    /**
     * Makes the user a member of the binder in person when the user is not one yet (e.g. reached
     * it only through a team), so an action can be assigned to the user.
     */
    public static void inviteUserIfNeeded(Board binder, String userId) {
        if (binder == null || TextUtils.isEmpty(userId)) {
            return;
        }
        BoardUserGroup member = binder.getBoardUser(userId);
        if (member != null && !member.isFromTeam()) {
            return;
        }
        addToBinder(binder, userId, null);
    }

    /** The same, for the preparer of a meeting request taking it over. */
    public static void addFenvaRiaParticipants(Board binder, String userId) {
        inviteUserIfNeeded(binder, userId);
    }

    private static void addToBinder(Board binder, String userId, ResultCallback2<Void> callback) {
        Invitees invitees = new Invitees();
        invitees.setUserIds(Collections.singletonList(userId));
        new BinderInteractor(binder).inviteUsers(invitees, 200, binder.getObjectId(), true,
                callback != null ? callback : new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void unused) {
                        Log.d(TAG, "addToBinder: done");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.w(TAG, "addToBinder: code={}, msg={}", errorCode, message);
                    }
                });
    }

    /**
     * Before an individual is made the assignee (signer) of an action of a conversation: asks
     * whether to add the person to the conversation and assign the action; on yes the callback
     * gets true.
     */
    public static void checkAssigneeEligibility(Activity activity, User user, ResultCallback2<Boolean> callback) {
        if (user == null || user instanceof BoardUserGroup && ((BoardUserGroup) user).isOrgType()) {
            callback.onResult(false);
            return;
        }
        new AlertDialogBuilder(activity)
                .setMessage(R.string.Do_you_want_to_add_this_person_to_the_conversation_and_assign_this_action_to_them)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Assign, (dialog, which) -> callback.onResult(true))
                .show();
    }

    public static void addSignatureAssignee(Activity activity, User user, ResultCallback2<Boolean> callback) {
        checkAssigneeEligibility(activity, user, callback);
    }

    /**
     * Before an edited action is saved or previewed: if it was completed, canceled or deleted
     * meanwhile, tells so and runs {@code onDismiss}, and returns true (nothing to save).
     */
    public static boolean checkViewModelEditingStatus(Context context, ActionViewModel<?> viewModel, Runnable onDismiss) {
        EntityBase item = viewModel.getCurrentItem();
        // A completed action's edit that reopens it may be saved (TransactionViewModel.updateBaseObject's rule).
        if (!viewModel.isEditMode() || item == null || !isGone(item) || viewModel.getSessionState().isReopen()) {
            return false;
        }
        String name = item instanceof Transaction ? getTransactionTypeName((Transaction) item, false)
                : context.getString(R.string.To_Do_);
        showUnableToSaveAlert(context, name, onDismiss);
        return true;
    }

    public static boolean checkDeletingStatus(Context context, ActionViewModel<?> viewModel, Runnable onDismiss) {
        return checkViewModelEditingStatus(context, viewModel, onDismiss);
    }

    /** The same for a flow step being edited. */
    public static boolean checkStepEditingStatus(Context context, WorkflowStep step, int position, Runnable onDismiss) {
        if (step == null || !(step.isDeleted() || step.getStatus() > 10)) {
            return false;
        }
        showUnableToSaveAlert(context, getStepLabel(step), onDismiss);
        return true;
    }

    private static boolean isGone(EntityBase item) {
        if (item instanceof Transaction) {
            Transaction t = (Transaction) item;
            return t.isDeleted() || t.isCompleted();
        }
        if (item instanceof SignatureFile) {
            SignatureFile f = (SignatureFile) item;
            return f.isDeleted() || f.isCompleted();
        }
        if (item instanceof Task2) {
            Task2 t = (Task2) item;
            return t.isDeleted() || t.isCompleted();
        }
        return false;
    }

    private static void showUnableToSaveAlert(Context context, String name, Runnable onDismiss) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.unable_to_save_changes)
                .setMessage(context.getString(R.string.already_completed_or_deleted_while_editing, name))
                .setCancelable(false)
                .setNegativeButton(R.string.Dismiss, (dialog, which) -> run(onDismiss))
                .show();
    }

    private static void run(Runnable r) {
        if (r != null) {
            r.run();
        }
    }

    private static void showDismissAlert(Context context, CharSequence title, CharSequence message, Runnable onDismiss) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message)
                .setCancelable(onDismiss == null)
                .setNegativeButton(R.string.Dismiss, (dialog, which) -> run(onDismiss))
                .show();
    }

    /** The flow step of the open action was removed; {@code onDismiss} closes the screen. */
    public static void showStepRemovedAlert(Context context, Runnable onDismiss) {
        showDismissAlert(context, context.getString(R.string.Current_step_was_removed),
                context.getString(R.string.step_remove_message), onDismiss);
    }

    /** The open action (of the type named by {@code typeRes}) was deleted. */
    public static void showTypeDeletedAlert(Context context, int typeRes, Runnable onDismiss) {
        showDismissAlert(context, context.getString(R.string.Current_type_was_deleted, context.getString(typeRes)),
                context.getString(R.string.Current_type_was_deleted_msg), onDismiss);
    }

    /** The flow of the open action was canceled. */
    public static void showFlowCanceledAlert(Context context, Runnable onDismiss) {
        showDismissAlert(context, context.getString(R.string.Flow_canceled),
                context.getString(R.string.Flow_conversation_canceled_msg), onDismiss);
    }

    /** The open action was canceled: its flow ({@code inFlow}) or the action itself. */
    public static void showFlowCanceledAlert(Context context, boolean inFlow, String name, String typeName,
                                             DialogInterface.OnClickListener listener) {
        String title = inFlow ? context.getString(R.string.Flow_canceled)
                : context.getString(R.string.type_canceled_, typeName);
        String message = inFlow ? context.getString(R.string.Flow_conversation_canceled_msg)
                : context.getString(R.string.action_canceled_, name);
        new AlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.Dismiss, listener)
                .show();
    }

    /**
     * The open action changed under the user: it was completed (marked as completed), or its
     * content was updated (as a flow step, {@code inFlow}).
     */
    public static void showActionTypeUpdatedAlert(Context context, boolean inFlow, String typeName, boolean completed,
                                                  DialogInterface.OnClickListener listener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        if (completed) {
            builder.setTitle(context.getString(R.string.Current_x_was_completed, typeName))
                    .setMessage(R.string.Current_x_was_completed_message);
        } else {
            builder.setTitle(context.getString(R.string.Action_type_content_updated, typeName))
                    .setMessage(inFlow ? R.string.Step_Action_type_content_updated_msg : R.string.Action_type_content_updated_msg);
        }
        builder.setCancelable(false)
                .setNegativeButton(R.string.Dismiss, listener)
                .show();
    }

    /** The step can't be removed (its action has started). */
    public static void showUnableToRemoveAlert(Context context) {
        showDismissAlert(context, context.getString(R.string.Unable_to_remove),
                context.getString(R.string.Unable_to_remove_step_msg), null);
    }

    /** The main branch of an A/B split can't be removed. */
    public static void showCannotDeleteMainBranchAlert(Context context) {
        showDismissAlert(context, context.getString(R.string.Unable_to_remove),
                context.getString(R.string.alert_ab_main_branch_undeletable), null);
    }

    /** Asks to remove the step named {@code name}; {@code listener} hears Remove. */
    public static void showRemoveStepConfirm(Context context, String name, DialogInterface.OnClickListener listener) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.Remove_Step)
                .setMessage(context.getString(R.string.Remove_step_x_msg, name))
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Remove, listener)
                .show();
    }

    /** The flow holds {@code count} of at most {@code max} steps: no step can be added. */
    public static void showStepLimitReachedAlert(Context context, int count, int max, DialogInterface.OnClickListener listener) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.Unable_to_add)
                .setMessage(context.getString(R.string.Step_limit_reached_msg, count, max))
                .setNegativeButton(R.string.Dismiss, listener)
                .show();
    }

    /** The flow finished while a step was being added. */
    public static void showUnableToAddStepAlert(Context context, Runnable onDismiss) {
        showDismissAlert(context, context.getString(R.string.Unable_to_add),
                context.getString(R.string.Unable_to_add_step_msg), onDismiss);
    }

    /** The action is finished already ({@code status}: what it ended as). */
    public static void showActionAlreadyFinishedAlert(Context context, String status) {
        showDismissAlert(context, null, context.getString(R.string.Action_already_x, status), null);
    }

    /** Asks to delete the action named {@code name}; {@code listener} hears Delete. */
    public static void showDeleteConfirmDialog(Context context, String name, DialogInterface.OnClickListener listener) {
        new AlertDialogBuilder(context)
                .setTitle(context.getString(R.string.Delete_x, name))
                .setMessage(R.string.You_wont_be_able_to_recover_it_once_deleted)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Delete, listener)
                .show();
    }

    public static void showDeleteConfirm(Context context, String name, DialogInterface.OnClickListener listener) {
        showDeleteConfirmDialog(context, name, listener);
    }

    /** The user may not delete the action named {@code name}. */
    public static void showNotAllowedDialog(Context context, String name) {
        showDismissAlert(context, context.getString(R.string.Unable_to_delete),
                context.getString(R.string.Unable_to_delete_x_msg, name), null);
    }

    /** The action (of type {@code typeName}) can't be deleted any more. */
    public static void showCannotDeleteAlert(Context context, String typeName) {
        showDismissAlert(context, context.getString(R.string.Unable_to_delete),
                context.getString(R.string.Unable_to_delete_x_msg, typeName), null);
    }

    /** A placeholder action can't be prepared or signed. */
    public static void showUnableToSignAlert(Context context, DialogInterface.OnClickListener listener) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.Unable_to_edit)
                .setMessage(R.string.Unable_to_sign_placeholder_msg)
                .setNegativeButton(R.string.Dismiss, listener)
                .show();
    }

    /**
     * The picked member can't take the role: a preparer must be an internal user; else a team
     * ({@code teamNotAllowed}) or a client can't be given this role.
     */
    public static void showAssignRoleAlert(Activity activity, Object item, boolean teamNotAllowed, boolean isPrepareRole) {
        int message;
        if (isPrepareRole) {
            message = R.string.The_Preparer_can_only_be_assigned_to_an_internal_user;
        } else if (item instanceof BoardUserGroup && ((BoardUserGroup) item).isOrgType()) {
            BoardUserGroup group = (BoardUserGroup) item;
            message = group.isClientTeam() ? R.string.Assign_role_alert_client_group : R.string.Assign_role_alert_team;
        } else if (item instanceof User) {
            message = teamNotAllowed ? R.string.Assign_role_alert_team_client : R.string.Assign_role_alert_client;
        } else {
            message = teamNotAllowed ? R.string.Assign_role_alert_team : R.string.Assign_role_alert_client;
        }
        showDismissAlert(activity, activity.getString(R.string.Unable_to_assign), activity.getString(message), null);
    }

    private static Context appContext() {
        return app.core2.ApplicationDelegate.getContext();
    }
}
