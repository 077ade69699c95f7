/*
 * Shows a list of the signees of a signature file with each one's signing status, and lets the
 * user reassign a pending signee through a contact picker. onCreate unpacks the file, preview
 * mode, role maps and binder id from the arguments. onViewCreated builds the adapter and attaches
 * the presenter, and onFileReady fills the list. A reassign runs startReassign, which stores the
 * chosen signee in state and launches the picker; the result then passes through ReassignCallback
 * to the presenter and on to ReassignResultCallback. An event of type 221 reloads the real signee
 * list and rebinds the rows.
 */
package app.binder.file;

import app.mvp.PresenterDialogFragment;

import app.common.MeetUiUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import dialog.AlertDialogBuilder;
import org.greenrobot.eventbus.Subscribe;
import app.events2.EventBus;
import app.events2.Payload;
import parcel.ParcelUtils;

import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.common.BaseItemAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.User;
import app.model.UserBinder;
import app.model.UserTeam;
import app.model.Workflow;
import app.model.WorkflowRole;
import app.model.WorkflowStep;

import app.collab.MepCoreManager;
import app.feed.model.ContactInfo;
import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.UserNames;
import app.image.WorkflowUtil;
import app.media.MediaUtils;
import app.util2.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All input comes from the fragment arguments in onCreate; the presenter reports back through the
 * BinderFileView methods onFileReady and onFileDeleted.
 */
public class SignStatusFragment extends PresenterDialogFragment<SignStatusPresenter> implements BinderFileView {
    /**
     * Built from the BinderFileVO argument; onFileReady takes the rows from it, and canReassign
     * checks its creator.
     */
    private SignatureFile signatureFile;
    /**
     * Display name of the file's creator, inserted into the message shown when the file is
     * deleted.
     */
    private String title;
    private SigneeAdapter adapter;
    /**
     * Real signing tasks passed in the arguments; resolveSignee matches rows to them by sequence
     * when mockStepObject is set, and a type 221 event replaces them.
     */
    private List<SigningTask> signees;
    /**
     * When true, resolveSignee swaps each row for the entry of signees with the same sequence, and
     * stepItemId is read from a separate argument.
     */
    public boolean mockStepObject = false;
    /**
     * Chooses the naming branch in bindSigneeName: 100 uses roleLabels, 101 uses assignedRoles,
     * and 102 uses the resolved actor. 102 is the default when the argument is absent, and any
     * other value falls to the plain actor name.
     */
    private int previewType;
    /**
     * Keyed by a role string that is matched as a substring of the signee's mapped text in preview
     * mode 101.
     */
    private Map<String, ContactInfo<EntityBase>> assignedRoles;
    /**
     * Role key to display label, used in preview mode 100.
     */
    private Map<String, String> roleLabels;
    /**
     * Signee sequence number to a text that is searched for role keys in preview modes 100 and
     * 101.
     */
    private SparseArray<String> signeeMapping;

    /**
     * Shared with ReassignCallback and ReassignResultCallback, which read and clear it across the
     * picker round trip and the request.
     */
    public static final class SignStatusState {
        public String binderId;
        public String stepItemId;
        /**
         * The row chosen for reassigning, already passed through resolveSignee;
         * handleActivityResult ignores a picker result while this is null.
         */
        public SigningTask selectedSignee;
        /**
         * The actor of selectedSignee: the matching binder member or active user, or the
         * placeholder or group itself. Its user and group ids are sent as the from side of the
         * reassign.
         */
        public User currentSignee;
    }

    SignStatusState state = new SignStatusState();
    /**
     * Registered in the field initializer because AndroidX requires registerForActivityResult to
     * be called before the fragment is created; startReassign launches it.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleActivityResult(result)
    );

    private class SigneeAdapter extends BaseItemAdapter<SigningTask> {

        public SigneeAdapter(Context context) {
            super(context);
        }

        /**
         * Subtitle, decline reason and reference views are reset first because rows are reused and
         * only some branches make them visible again.
         */
        private void bindStatus(SigneeViewHolder holder, SigningTask signee) {
            bindSigneeName(signee, holder);
            holder.subtitleView.setVisibility(View.GONE);
            holder.declineReasonView.setVisibility(View.GONE);
            holder.referenceView.setVisibility(View.INVISIBLE);

            // A step status of 30 shows every row as canceled unless the file itself is stopped;
            // such rows hide the more button and clear its listener.
            if (getStepStatus() == 30 && !signatureFile.isStopped()) {
                holder.statusView.setText(R.string.Canceled);
                holder.moreView.setVisibility(View.INVISIBLE);
                holder.moreView.setOnClickListener(null);

            } else if (signee.getStatus() == 50) {
                holder.statusView.setText(R.string.Skipped);
                holder.moreView.setVisibility(View.INVISIBLE);
                holder.moreView.setOnClickListener(null);

            } else {
                // Signing state picks the label; states 3 and 4 also fill the subtitle with the
                // action and a relative time of the task's last update.
                switch (signee.getSigningState()) {
                    case 5:
                        holder.statusView.setText(R.string.Canceled);
                        break;
                    case 1:
                        // With status 30 this branch is reached only for a stopped file, because
                        // the first branch already caught status 30 on any file that is not
                        // stopped.
                        if (getStepStatus() == 30) {
                            holder.statusView.setText(R.string.Canceled);

                        } else {
                            holder.statusView.setText(R.string.Waiting_To_Sign);
                        }
                        break;
                    case 0:
                        holder.statusView.setText(R.string.Void);
                        break;
                    case 2:
                        if (MediaUtils.hasContact(signee)) {
                            holder.statusView.setText(R.string.Your_Turn);

                        } else {
                            holder.statusView.setText(R.string.Signing);
                        }
                        break;
                    case 3:
                        holder.statusView.setText(R.string.Declined);
                        holder.subtitleView.setVisibility(View.VISIBLE);
                        holder.declineReasonView.setVisibility(View.VISIBLE);
                        holder.subtitleView.setText(holder.statusView.getContext().getString(R.string.Declined_to_sign) + "  " + AndroidUtils.formatRelativeDateTime(holder.subtitleView.getContext(), signee.getUpdatedTime()));
                        // The reason is quoted only when a message exists; otherwise the reason
                        // line is hidden again after being shown above.
                        if (!TextUtils.isEmpty(signee.getMessage())) {
                            holder.declineReasonView.setText(String.format("\"%s\"", signee.getMessage()));
                        } else {
                            holder.declineReasonView.setVisibility(View.GONE);
                        }
                        break;
                    case 4:
                        holder.statusView.setText(R.string.Signed);
                        holder.subtitleView.setVisibility(View.VISIBLE);
                        String time = holder.statusView.getContext().getString(R.string.Signed) + " " + AndroidUtils.formatRelativeDateTime(holder.subtitleView.getContext(), signee.getUpdatedTime());
                        holder.subtitleView.setText(time);
                        break;
                }

                // The reassign menu is offered only in this branch; canReassign repeats the status
                // 50 check and allows only states 1 and 2.
                if (canReassign(signee)) {
                    holder.moreView.setVisibility(View.VISIBLE);
                    holder.moreView.setOnClickListener(v -> showReassignMenu(holder, signee, v));
                } else {
                    holder.moreView.setVisibility(View.INVISIBLE);
                    holder.moreView.setOnClickListener(null);
                }
            }
        }

        /**
         * Checks in order and returns false at the first failure: arguments present, a binder id
         * known, reassign allowed by the board manager or a board-type binder, not status 50, and
         * signing state 1 or 2. It then runs the action check on owner, file creator and resolved
         * actor, and finally asks whether invites can be sent to the binder. For example, a state
         * 2 signee on a board-type binder passes the third check even when the manager disallows
         * reassign.
         */
        private boolean canReassign(SigningTask signee) {
            if (getArguments() == null) {
                return false;
            }
            if (TextUtils.isEmpty(state.binderId)) {
                return false;
            }
            Board binder = new Board(state.binderId);
            if (!MepCoreManager.getInstance().getBoardManager().isReassignAllowed() && !binder.isBoardType()) {
                return false;
            }
            if (signee.getStatus() == 50) {
                return false;
            }
            boolean result = signee.getSigningState() == 2 || signee.getSigningState() == 1;
            if (!result) {
                return false;
            }
            BoardUserGroup orgOwner = binder.getOwner();
            // Uses the resolved actor, so with mockStepObject the permission is judged on the real
            // signee.
            User reassignOwner = resolveSignee(signee).getActor();
            if (BinderActionUtil.canReassignAction(orgOwner, signatureFile.getCreator(), reassignOwner, true)) {
                return BinderUtil.canSendInviteTo(binder);
            }
            return false;
        }

        /**
         * Only item id 2022, added in showReassignMenu, starts a reassign; returning true marks
         * every click as handled.
         */
        private boolean onReassignMenuClick(SigningTask signee, MenuItem item) {
            if (item.getItemId() == 2022) {
                startReassign(signee);
            }
            return true;
        }

        private void showReassignMenu(SigneeViewHolder holder, SigningTask signee, View view) {
            // Anchored to the row's more button, which is also the clicked view.
            PopupMenu menu = new PopupMenu(requireActivity(), holder.moreView);
            menu.getMenu().add(0, 2022, 0, R.string.Reassign);
            menu.setOnMenuItemClickListener(item -> onReassignMenuClick(signee, item));
            menu.show();
        }

        /**
         * Each preview branch returns once it has set a name; a branch that finds no match falls
         * through to the actor's avatar and fallback name at the end.
         */
        private void bindSigneeName(SigningTask signee, SigneeViewHolder holder) {
            if (previewType == 100) {
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                String assignedUser = "";
                if (signeeMapping != null) {
                    // Linear search of the SparseArray by sequence; the first matching key wins,
                    // and an absent sequence leaves the text empty so no role can match.
                    for (int i = 0; i < signeeMapping.size(); i++) {
                        if (signee.getSequence() == signeeMapping.keyAt(i)) {
                            assignedUser = signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                if (roleLabels != null) {
                    // A role key matches when it occurs anywhere in the mapped text, so mapped
                    // text "role_2" matches both key "role_2" and key "role"; the first key
                    // returned by keySet wins.
                    for (String roleName : roleLabels.keySet()) {
                        if (!TextUtils.isEmpty(assignedUser) && assignedUser.contains(roleName)) {
                            Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            // Placeholder text gets a role cover built from the label; otherwise a
                            // blank user avatar is shown.
                            if (WorkflowUtil.isPlaceholder(assignedUser)) {
                                CoverLoader.showUserCover(holder.coverView, new WorkflowRole("", roleLabels.get(roleName), null, false));
                            } else {
                                CoverLoader.showUserAvatarFor(holder.coverView, new User(), false);
                            }
                            holder.nameView.setText(roleLabels.get(roleName));
                            return;
                        }
                    }
                }
            } else if (previewType == 101) {
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                String labelRole = "";
                if (signeeMapping != null) {
                    for (int i = 0; i < signeeMapping.size(); i++) {
                        if (signee.getSequence() == signeeMapping.keyAt(i)) {
                            labelRole = signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (assignedRoles != null) {
                    // Same substring match as mode 100, but the matched entry supplies a User or
                    // UserTeam to show.
                    for (String max : assignedRoles.keySet()) {
                        if (!TextUtils.isEmpty(labelRole) && labelRole.contains(max)) {
                            ContactInfo assignedRole = assignedRoles.get(max);
                            if (assignedRole != null) {
                                EntityBase user = (EntityBase) assignedRole.getItem();
                                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                // Users show avatar, presence indicator and fallback name; teams
                                // show their group name, client cover and an indicator from
                                // isTypeEnabled.
                                if (user instanceof User) {
                                    MXCoverView coverView = holder.coverView;
                                    CoverLoader.showUserAvatarFor(coverView, (User) user, false);
                                    holder.indicatorView.setVisibility(MeetUiUtil.isPresenting((User) user) ? View.VISIBLE : View.GONE);
                                    holder.nameView.setText(UserNames.getFallbackUserName((User) user));
                                } else if (user instanceof UserTeam) {
                                    //team avatar
                                    holder.nameView.setText(((UserTeam) user).getGroupName());
                                    CoverLoader.showClientCover(holder.coverView, (UserTeam) user);
                                    holder.indicatorView.setVisibility(MeetUiUtil.isTypeEnabled((UserTeam) user) ? View.VISIBLE : View.GONE);
                                }
                                return;
                            }

                        }
                    }
                }
            } else if (previewType == 102) {
                // Uses the resolved actor rather than the row's own, so mockStepObject rows show
                // the real signee; a null actor drops to the default at the end.
                User user = resolveSignee(signee).getActor();
                if (user != null) {
                    // Placeholder actors are named and drawn from the workflow variable matching
                    // their user id; getWorkflowStep gives null for binders that are not board
                    // type.
                    if (user.isPlaceholder()) {
                        holder.nameView.setText(WorkflowUtil.getAssigneeName(requireContext(), getWorkflowStep(), user.getUserId()));
                        WorkflowRole workflowRole = WorkflowUtil.findVariable(getWorkflowStep(), user.getUserId());
                        CoverLoader.showUserCover(holder.coverView, workflowRole);
                        holder.indicatorView.setVisibility(View.GONE);
                    } else {
                        // Org-type groups use a chat cover and their membership for the indicator;
                        // all other actors use a user avatar and presence.
                        if (user instanceof BoardUserGroup && ((BoardUserGroup) user).isOrgType()) {
                            BoardUserGroup group = (BoardUserGroup) user;
                            CoverLoader.showChatCover(holder.coverView, group);
                            holder.indicatorView.setVisibility(MeetUiUtil.isTypeEnabled(group.getMembership()) ? View.VISIBLE : View.GONE);
                        } else {
                            CoverLoader.showUserAvatarFor(holder.coverView, user, false);
                            holder.indicatorView.setVisibility(MeetUiUtil.isPresenting(user) ? View.VISIBLE : View.GONE);
                        }

                        // Only with mockStepObject and a flow binder id in the arguments: a user
                        // id containing a role key of that binder's workflow shows the role label
                        // instead of the contact name.
                        if (signatureFile != null && mockStepObject && getArguments() != null && getArguments().containsKey("extra_sr_flow_binder_id")) {
                            Board binder = new Board();
                            binder.setObjectId(getArguments().getString("extra_sr_flow_binder_id"));
                            Workflow flowWorkflow = binder.getWorkflow();
                            Map<String, String> labels = flowWorkflow != null ? flowWorkflow.getRoleLabelMap() : null;
                            if (labels != null) {
                                for (String roleName : labels.keySet()) {
                                    if (!TextUtils.isEmpty(user.getUserId()) && user.getUserId().contains(roleName)) {
                                        Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                        holder.nameView.setText(labels.get(roleName));
                                        return;
                                    }
                                }
                            }
                        }
                        holder.nameView.setText(UserNames.getPlainContactName(user));
                    }
                    return;
                }
            }
            // Uses the row's own actor, not the resolved one.
            User user = signee.getActor();
            CoverLoader.showUserAvatarFor(holder.coverView, user, false);
            holder.nameView.setText(UserNames.getFallbackUserName(user));
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            // The holder was stored as the view tag in createView.
            SigningTask signee = this.getItem(position);
            SigneeViewHolder holder = (SigneeViewHolder) view.getTag();
            bindStatus(holder, signee);
            // No divider above the first row.
            holder.dividerView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        protected View createView(Context context, int position, ViewGroup parent, int type) {
            SigneeViewHolder holder = new SigneeViewHolder();
            // Inflated without a parent; the holder caches the child views so bindView needs no
            // repeated lookups.
            View view = LayoutInflater.from(context).inflate(R.layout.layout_signee_item, null);
            holder.coverView = view.findViewById(R.id.iv_icon);
            holder.indicatorView = view.findViewById(R.id.iv_indicator);
            holder.nameView = view.findViewById(R.id.tv_name);
            holder.subtitleView = view.findViewById(R.id.tv_sub_title);
            holder.declineReasonView = view.findViewById(R.id.tv_decline_reason);
            holder.moreView = view.findViewById(R.id.iv_more);
            holder.statusView = view.findViewById(R.id.tv_status);
            holder.dividerView = view.findViewById(R.id.md_divider);
            holder.referenceView = view.findViewById(R.id.v_reference);
            view.setTag(holder);
            return view;
        }

        private class SigneeViewHolder {
            MXCoverView coverView;
            AppCompatImageView indicatorView;
            TextView nameView;
            TextView subtitleView;
            TextView declineReasonView;
            ImageView moreView;
            TextView statusView;
            View dividerView;
            View referenceView;
        }
    }

    /**
     * Returns the input unchanged unless mockStepObject is set and signees is non-empty. In that
     * case the first real task with the same sequence replaces it: a row with sequence 3 becomes
     * the entry of signees whose sequence is 3, or stays itself if none has 3.
     */
    private SigningTask resolveSignee(SigningTask signee) {
        if (!mockStepObject) {
            return signee;
        }
        if (CollectionUtils.isEmpty(signees)) {
            return signee;
        }
        for (SigningTask item : signees) {
            if (item.getSequence() == signee.getSequence()) {
                return item;
            }
        }
        return signee;
    }

    /**
     * Requires state.selectedSignee to be set. Searches the binder's members first and its active
     * users only if no member matched, comparing user ids; with no match, currentSignee keeps its
     * previous value.
     */
    private void resolveCurrentSignee() {
        User resolved = state.selectedSignee.getActor();

        if (resolved == null) {
            state.currentSignee = null;
            return;

        } else if (resolved.isPlaceholder()) {
            // Placeholders are kept as they are, without any member lookup.
            state.currentSignee = resolved;
            return;

        } else if (!(resolved instanceof BoardUserGroup)) {
            Board board = new Board(state.binderId);
            for (BoardUserGroup member : board.getMembers()) {
                if (member.getUserId().equals(resolved.getUserId())) {
                    state.currentSignee = member;
                    break;
                }
            }

            if (state.currentSignee == null) {
                for (BoardUserGroup user : board.getActiveUsers()) {
                    if (user.getUserId().equals(resolved.getUserId())) {
                        state.currentSignee = user;
                        break;
                    }
                }
            }

        } else {
            // A group actor is used directly.
            state.currentSignee = (BoardUserGroup) resolved;
        }
    }

    @Override
    public void onFileReady() {
        // Clearing first keeps repeated calls from duplicating rows; the adapter is then attached
        // to the list.
        adapter.clear();
        adapter.addAll(signatureFile.getSigneesWithActions());
        setListAdapter(adapter);
    }

    /**
     * Returns the binder's workflow only when the binder is board type, and null otherwise.
     */
    private Workflow getWorkflowStep() {
        Board binder = new Board(state.binderId);
        if (binder.isBoardType()) {
            return binder.getWorkflow();
        }
        return null;
    }

    /**
     * The launcher is launched only from startReassign, which sets selectedSignee, so null here
     * means no reassign is pending; the pick result goes to ReassignCallback with the binder id.
     */
    private void handleActivityResult(ActivityResult result) {
        if (state.selectedSignee == null) {
            return;
        }

        BinderActionUtil.handleContactPickResult(
                result,
                state.binderId,
                new ReassignCallback(this)
        );
    }

    /**
     * The deleted file can no longer be shown, so confirming ends the host activity.
     */
    private void onDialogConfirmed(DialogInterface dialog, int which) {
        finishHost();
    }

    private void finishHost() {
        UIDeviceHelper.finishActivity(getHostActivity());
    }

    /**
     * Clears currentSignee before resolving it, because resolveCurrentSignee does not clear it
     * before searching.
     */
    void startReassign(SigningTask signee) {
        state.selectedSignee = resolveSignee(signee);
        state.currentSignee = null;
        resolveCurrentSignee();

        // A fresh SignatureFile keyed by the binder and step item ids is used to read the step's
        // status.
        Board binder = new Board(state.binderId);
        SignatureFile file = new SignatureFile();
        file.setObjectId(state.binderId);
        file.setId(state.stepItemId);
        WorkflowStep step = file.getWorkflowStep();
        // True only for a board-type binder whose step exists with status 10 or lower: status 10
        // gives true, status 20 false, and a missing step false.
        boolean isOrgActiveStep = binder.isBoardType() && (step != null && step.getStatus() <= 10);

        // Builds the picker intent from the binder id, the resolved current signee and whether the
        // binder is not board type.
        activityResultLauncher.launch(
                BinderActionUtil.buildReassignIntent(
                        requireActivity(),
                        state.binderId,
                        state.currentSignee,
                        !binder.isBoardType(),
                        isOrgActiveStep,
                        true,
                        true,
                        null,
                        false
                )
        );
    }

    /**
     * Reads the status of the presenter binder's workflow; returns 0 when the presenter, binder or
     * workflow is missing, so the status 30 canceled display does not apply.
     */
    protected int getStepStatus() {
        if (presenter != null && presenter.getBinder() != null) {
            Workflow workflow = presenter.getBinder().getWorkflow();
            if (workflow != null) {
                return workflow.getStatus();
            }
        }
        return 0;
    }

    @Override
    public void onFileDeleted() {
        // The title is the creator name set in onCreate.
        new AlertDialogBuilder(requireActivity())
                .setMessage(getString(R.string.file_has_deleted, title))
                .setPositiveButton(R.string.OK, (dialog, which) -> onDialogConfirmed(dialog, which))
                .show();
    }

    /**
     * Public no-argument constructor, as the framework needs to recreate fragments; all input
     * arrives through the arguments.
     */
    public SignStatusFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created before the arguments are read because setBinder and setData below use it.
        presenter = new BinderFilePresenter();
        // Registered here and unregistered in onDestroy, so type 221 events reach onSubscribeEvent
        // for the fragment's whole lifetime.
        EventBus.register(this);
        BinderFileVO binderFile = null;
        if (getArguments() != null) {
            binderFile = ParcelUtils.unwrap(getArguments().getParcelable("BinderFileVO"));
            signatureFile = binderFile.toSignatureFile();
            title = UserNames.getTeamOrUserName(signatureFile.getCreator());
            signeeMapping = ParcelUtils.unwrap(getArguments().getParcelable("workflow_esign_signees"));
            // Defaults to 102, the actor-based naming.
            previewType = getArguments().getInt("workflow_preview_type", 102);
            assignedRoles = ParcelUtils.unwrap(getArguments().getParcelable("workflow_assigned_roles"));
            roleLabels = ParcelUtils.unwrap(getArguments().getParcelable("workflow_role_labels"));
            mockStepObject = getArguments().getBoolean("workflow_step_object_mock");
            // In this mode the step item id comes from a separate argument; otherwise it comes
            // from the file itself.
            if (mockStepObject) {
                state.stepItemId = getArguments().getString("workflow_not_started_step_item_id");
            } else {
                state.stepItemId = signatureFile.getId();
            }

            // The binder id is taken from the first real signee's object id; the later sources
            // below fill it only if it is still empty.
            List<BinderSigneeVO> pendingSignees = ParcelUtils.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
            if (pendingSignees != null && !pendingSignees.isEmpty()) {
                Log.d("SignStatusFragment", "onCreate: init with real signees");
                signees = new ArrayList<>(pendingSignees.size());
                for (BinderSigneeVO vo : pendingSignees) {
                    SigningTask signee = vo.toBinderSignee();
                    signees.add(signee);
                    if (TextUtils.isEmpty(state.binderId)) {
                        state.binderId = signee.getObjectId();
                    }
                }
            }
        }

        // Binder id precedence is real signees, then this UserBinderVO, then key_binder_id.
        // setBinder runs for each source present, so key_binder_id decides the presenter's binder
        // when both are given.
        UserBinderVO binderVO = ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            UserBinder binder = binderVO.toUserBinder();
            Board board = new Board();
            board.setObjectId(binder.getBoardId());
            presenter.setBinder(board);
            if (TextUtils.isEmpty(state.binderId)) {
                state.binderId = board.getObjectId();
            }
        }

        String binderId = getArguments().getString("key_binder_id", "");
        if (!TextUtils.isEmpty(binderId)) {
            Board board = new Board();
            board.setObjectId(binderId);
            presenter.setBinder(board);
            if (TextUtils.isEmpty(state.binderId)) {
                state.binderId = binderId;
            }
        }
        // setData is called only when a file was unpacked.
        if (binderFile != null) {
            presenter.setData(binderFile);
        }
    }

    /** Shows the adapter in the screen's list (android.R.id.list of layout_sign_status). */
    private void setListAdapter(android.widget.ListAdapter listAdapter) {
        // Does nothing before onCreateView has set rootView.
        if (rootView != null) {
            android.widget.ListView list = rootView.findViewById(android.R.id.list);
            list.setAdapter(listAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView, which setListAdapter and the success snackbar read.
        rootView = inflater.inflate(R.layout.layout_sign_status, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the whole host activity.
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // Reloads only when real signees were given. The new list comes from a SignatureFile
        // rebuilt from the stored step item and binder ids, and the rows are rebound so
        // resolveSignee uses it.
        if (payload.getType() == 221) {
            if (signees != null && signees.size() > 0) {
                SignatureFile signatureFile = new SignatureFile();
                signatureFile.setId(this.state.stepItemId);
                signatureFile.setObjectId(state.binderId);
                this.signees = signatureFile.getSignees();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_sign_status);
        if (getHostActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getHostActivity();
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // A blank title is set first; the toolbar's first child, when it is a TextView, is
                // set to ellipsize in the middle, and then the file name is set as the title.
                actionBar.setTitle(" ");
                View toolbarChild = toolbar.getChildAt(0);
                if (toolbarChild instanceof TextView) {
                    TextView tvTitle = (TextView) toolbarChild;
                    tvTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }
                actionBar.setTitle(signatureFile.getName());
            }
        }

        // The adapter is built before attachView so that onFileReady, which uses it, finds it set.
        adapter = new SignStatusFragment.SigneeAdapter(getContext());
        presenter.attachView(this);
    }
}
