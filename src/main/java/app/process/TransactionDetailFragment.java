/*
 * Shows the detail view of a single transaction or flow, with a header presenter that renders the
 * transaction's steps and progress. Each factory puts a parcel-wrapped value object into the
 * arguments. onCreate rebuilds the transaction from them and, when a binder id is present, wires
 * up the board, file import and cached chat controller. The fragment registers with
 * TransactionProcessor in onCreate and unregisters in onDestroy. While registered, each progress
 * callback reposts a header rebind to the main thread. showFeedRow and onDestroy update which
 * binder NotificationHelper treats as open.
 */
package app.process;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.action.FileImportHelper;
import app.chat.ChatController;
import app.core.KeyedCache;
import app.feed.model.DecoratedFeed;
import app.model.ActionStep;
import app.model.Activity2;
import app.model.Board;
import app.model.Transaction;
import app.notification.NotificationHelper;
import parcel.ParcelUtils;
import app.transaction.FlowDetailFragment;
import app.transaction.TransactionPresenter;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class TransactionDetailFragment extends FlowDetailFragment implements
        TransactionProcessor.ProgressListener {

    /**
     * Copies the action step into a BinderTransactionVO and stores its folder name as "binderId".
     * This is the only factory that sets a binder id, so only these fragments get board, file
     * import and chat setup in onCreate.
     */
    public static TransactionDetailFragment createForTransaction(ActionStep item,
                                                                 boolean showToolbar) {
        TransactionDetailFragment fragment = new TransactionDetailFragment();
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(item);
        Bundle bundle = new Bundle();

        bundle.putParcelable("BinderTransactionVO", ParcelUtils.wrap(vo));
        bundle.putString("binderId", item.getFolderName());
        bundle.putBoolean("show_toolbar", showToolbar);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores a BinderFlowVO with the keyboard flag off and no binder id, so onCreate skips the
     * board, import and chat setup for this fragment.
     */
    public static TransactionDetailFragment createForFlow(Activity2 item) {
        TransactionDetailFragment fragment = new TransactionDetailFragment();
        BinderFlowVO vo = new BinderFlowVO();
        vo.copyFrom(item);
        Bundle bundle = new Bundle();

        bundle.putParcelable("BinderFlowVO", ParcelUtils.wrap(vo));
        bundle.putBoolean("arg_flow_detail_show_keyboard", false);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Inflates the header against recyclerView without attaching it. It stores the result in
     * transactionView, which refreshProgress rebinds later, and registers this fragment for its
     * actions.
     */
    @Override
    @NonNull
    protected TransactionDetailPresenter createHeaderView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View headerView = inflater.inflate(R.layout.layout_transaction_details_v3, recyclerView, false);
        transactionView = new TransactionDetailPresenter(getContext(), headerView, this, isStartedFromTimeline());
        transactionView.setActionListener(this);
        return (TransactionDetailPresenter) transactionView;
    }

    /**
     * The feed row's base object must be a Transaction; the cast fails otherwise. The presenter's
     * binder is released after the superclass has shown the row.
     */
    @Override
    public void showFeedRow(@Nullable Activity2 binderFlow) {
        if (null != binderFlow) {
            flowItem = (Transaction) binderFlow.getBaseObject();
            NotificationHelper.getInstance().onBinderOpened(flowItem.getFolderName());
            Log.i("ActionDetail", "onFlowDataReady mBaseObject =" +  flowItem);
        }
        super.showFeedRow(binderFlow);
        if (null != presenter) {
            ((TransactionPresenter) presenter).releaseBinder();
        }
    }

    @Override
    public void showContent() {
        // Nothing is shown while the app is in the background. An access level of 300 shows the
        // deleted dialog instead of the content.
        if (Foreground.getInstance().isForeground()) {
            if (flowItem.getAccessLevel() == 300) {
                showDeletedDialog();
            } else {
                super.showContent();
            }
        }
    }

    @Override
    public boolean isSendDisabled() {
        // Sending is disabled exactly when the add-file control is present.
        return hasAddFileControl();
    }

    private void refreshProgress() {
        if (null != transactionView) {
            transactionView.bindContent();
        }
    }

    private void closeDetail() {
        onClose();
    }

    public void showDeletedDialog() {
        // Skips the dialog when the fragment has no activity.
        if (getActivity() == null) {
            return;
        }
        // Dismissing the dialog closes the detail through onClose.
        MXAlertDialog.showDialogWithAction(getContext(), getString(R.string.This_transaction_has_been_deleted), R.string.Dismiss, this::closeDetail);
    }

    @Override
    public void onProgress(int i, int i1, int i2) {
        // Progress callbacks may come from any thread, so the rebind is posted to the main looper.
        // The three counts are not used; the header rebinds from its own data.
        new Handler(Looper.getMainLooper()).post(this::refreshProgress);

    }

    @Override
    protected void handleExtraMenu(MenuItem item, DecoratedFeed decoratedFeed) {
        if (decoratedFeed == null) {
            return;
        }
        // Menu id 1034 deletes the attachment that the feed item references, and only when a
        // presenter exists.
        if (item.getItemId() == 1034) {
            if (this.presenter != null) {
                ((TransactionPresenter) this.presenter).deleteActionAttachment(decoratedFeed.getFeed().getAttachmentReference());
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only transaction arguments carry a BinderTransactionVO, so only they rebuild flowItem
        // here.
        if (getArguments().containsKey("BinderTransactionVO")) {
            BinderTransactionVO vo = ParcelUtils.unwrap(getArguments().getParcelable("BinderTransactionVO"));
            flowItem = vo.toBinderTransaction();
        }

        String binderId = null;
        if (getArguments().containsKey("binderId"))
            binderId = getArguments().getString("binderId");
        if (binderId != null) {
            binder2 = new Board(binderId); // its workspace (showFeedRow sets it only for one opened from its flow)
            popupController = new FileImportHelper(this, permissionHelper,
                    this, this, binderId);

            // The chat controller comes from KeyedCache under this binder id. Chat settings are
            // taken only when one is cached.
            ChatController chatController = (ChatController) KeyedCache.getInstance().get(binderId, "ChatController");
            this.chatController2 = chatController;
            if (chatController != null) {
                chatSettings = chatController.getPresenter();
            }
            presenter.setFlowId(binderId);
        }
        // Paired with removeListener in onDestroy, so progress callbacks stop once the fragment is
        // destroyed.
        TransactionProcessor.getInstance().addListener(this);
        ((TransactionPresenter) presenter).setBaseObject((Transaction) flowItem);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the opened binder that showFeedRow reported to NotificationHelper.
        NotificationHelper.getInstance().onBinderOpened(null);
        TransactionProcessor.getInstance().removeListener(this);
    }
}
