package app.esign;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.List;

import app.action.AbsFlowDetailsFragment;
import app.action.FlowItemViewHolder;
import app.binder.BinderInteractor;
import app.binder.ResultCallback2;
import app.image.BinderActionUtil;
import app.model.Activity2;
import app.model.BoardUserGroup;
import app.model.Feed2;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.User;
import app.model.WorkflowStep;
import parcel.ParcelUtils;

/**
 * The details of an e-sign file: its header (title, signees and their order, attachments and the
 * sign button) above the comments about it. Opened by class name in a stack activity
 * (Navigator, tag "SignFlowDetailsFragment") with "binderId" and the file as "BinderFileVO", or
 * with the flow as "BinderFlowVO".
 */
public class SignFlowDetailsFragment extends AbsFlowDetailsFragment<ESignPresenter, SignatureFile, TodoFlowViewHolder>
        implements ESignView, TodoFlowViewHolder.ReminderListener, FlowItemViewHolder.ActionCallback {
    private static final String TAG = "SignFlowDetailsFragment";

    /** The header holder of the signees; subclasses set how it shows them. */
    protected TodoFlowViewHolder stepsAdapter;

    @Override
    protected ESignPresenter createPresenter() {
        return new ESignPresenter();
    }

    @Override
    protected TodoFlowViewHolder createHeaderView() {
        View header = LayoutInflater.from(requireContext()).inflate(R.layout.layout_esign_flow_details_header, recyclerView, false);
        header.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        stepsAdapter = new TodoFlowViewHolder(requireContext(), header, this, this, this, getArguments());
        return stepsAdapter;
    }

    /** Opened with a file but no flow: the file is shown and its binder subscribed through it. */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        Bundle args = getArguments();
        if (flowItem == null && args != null && !args.containsKey("BinderFlowVO") && args.containsKey("BinderFileVO")) {
            BinderFileVO vo = (BinderFileVO) ParcelUtils.unwrap(args.getParcelable("BinderFileVO"));
            if (vo != null) {
                showBaseObject(vo.toSignatureFile());
                // Its feed row, which the chat card hands in (BinderFlowVO): the file's flow.
                new BinderInteractor().fetchFlow(flowItem, new ResultCallback2<Activity2>() {
                    @Override
                    public void onResult(Activity2 flow) {
                        if (flow != null) {
                            showFeedRow(flow);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.w(TAG, "fetchFlow: errorCode={}, message={}", errorCode, message);
                    }
                });
            }
        }
        setHasOptionsMenu(shouldShowOptionsMenu());
    }

    @Override
    protected boolean shouldShowToolbar() {
        return shouldShowToolbar2() && super.shouldShowToolbar();
    }

    /** Whether the toolbar shows at all (the preview of a file being prepared has none). */
    protected boolean shouldShowToolbar2() {
        return true;
    }

    /** Whether this screen has an options menu. */
    protected boolean shouldShowOptionsMenu() {
        return true;
    }

    /** Feeds that changed: shown again. */
    public void updateFeeds(List<Feed2> feeds) {
        showFeeds(feeds);
    }

    @Override
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Comments about an e-sign file offer the same actions as any flow item.
    }

    @Override
    public void showSignatureFile(SignatureFile file) {
        if (file == null) {
            return;
        }
        flowItem = file;
        if (summaryView != null) {
            summaryView.bindBaseObject(file);
        }
        refreshSignatureFile();
        // A subclass's refresh may only set how the header shows the file (the preview: read only), not draw it.
        if (summaryView != null) {
            summaryView.refreshAll();
        }
    }

    @Override
    public void refreshSignatureFile() {
        if (summaryView != null) {
            summaryView.refreshAll();
        }
        if (adapter != null) {
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onItemNotFound() {
        Log.w(TAG, "onItemNotFound: the e-sign file is gone");
        onClose();
    }

    @Override
    public void onDeclineFailed() {
        showError(0, null);
    }

    @Override
    public void onSignFileError(int errCode, SignatureFile file) {
        showError(errCode, null);
        refreshSignatureFile();
    }

    @Override
    public void onSignFileFound(SignatureFile signatureFile) {
        showSignatureFile(signatureFile);
    }

    @Override
    public void showAlreadySigned() {
        refreshSignatureFile();
    }

    private final ActivityResultLauncher<Intent> reassignLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onReassignPicked);
    private SigningTask reassigning;

    /** A signer's menu > Reassign: the member picker; the member picked takes the signer's place. */
    @Override
    public void onItemMenu(SigningTask task) {
        reassigning = task;
        reassignLauncher.launch(BinderActionUtil.buildReassignIntent(requireActivity(), getBinderId(), task.getActor(),
                true, false, true, true, null, true));
    }

    private void onReassignPicked(ActivityResult result) {
        SigningTask task = reassigning;
        if (task == null || flowItem == null) {
            return;
        }
        BinderActionUtil.handleContactPickResult(result, getBinderId(), new ResultCallback2<User>() {
            @Override
            public void onResult(User picked) {
                User current = task.getActor();
                String toTeam = picked instanceof BoardUserGroup && ((BoardUserGroup) picked).isOrgType() ? picked.getGroupId() : "";
                presenter.sendSignRequest(getBinderId(), flowItem.getId(), task, current == null ? "" : current.getUserId(),
                        picked.getUserId(), current == null ? "" : current.getGroupId(), toTeam, new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void response) {
                                reassigning = null;
                                refreshSignatureFile();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                showError(errorCode, message);
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String message) {
                showError(errorCode, message);
            }
        });
    }

    @Override
    public void onSendReminder(SigningTask signingTask, boolean isLast) {
        presenter.updateSignedState(signingTask, isLast, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
                refreshSignatureFile();
            }

            @Override
            public void onError(int errorCode, String message) {
                showError(errorCode, message);
            }
        });
    }

    @Override
    public void onExpand() {
        refreshSignatureFile();
    }

    /**
     * The preparer's Prepare (TodoFlowViewHolder: a flow step's file that waits for her): its pages, to place its
     * signers' fields (ESignActivity type 3), which go on to its details with this screen's arguments.
     */
    @Override
    public void onCollapse() {
        if (flowItem == null) {
            return;
        }
        Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        args.putBoolean("esign_action_prepare", true);
        WorkflowStep step = args.containsKey("workflow_step_id") ? null : flowItem.getWorkflowStep();
        if (step != null) {
            // A started step's file, opened from its flow: the details read its step and item as ChatFragment hands them.
            args.putString("workflow_binder_id", flowItem.getObjectId());
            args.putString("workflow_step_id", step.getId());
            args.putString("workflow_not_started_step_item_id", flowItem.getId());
        }
        startActivity(ESignActivity.newIntentFull(requireContext(), flowItem.getObjectId(), flowItem, null, null, 3, true, args));
    }

    @Override
    public void onRefresh() {
        refreshSignatureFile();
    }
}
