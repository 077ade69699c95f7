/*
 * Keeps a processing view informed of how many transactions are in total, in progress and failed.
 * attachView registers with the transaction source and the processor, then shows counts computed
 * at once from countStatuses. Later counts arrive through onProgress and are posted to the main
 * looper, so the view is updated on the main thread whichever thread reports them. setData must
 * run before attachView, since the counts are read from the processor without a null check.
 */
package mep.transaction.ui;

import android.os.Handler;
import android.os.Looper;

import app.collab.ChangeListener;
import app.collab.MepCoreManager;
import app.collab.TransactionManager;
import app.model.ActionStep;
import app.process.TransactionProcessor;

import com.belrazo.util.Log;

import java.util.Collection;

public class ProcessingInfoPresenter implements ProcessingPresenter, TransactionProcessor.ProgressListener, ChangeListener<ActionStep> {
	private static final String TAG = "d";
	private ProcessingView2 view;

	private TransactionManager transactionSource;

	private TransactionProcessor processingManager;

	/**
	 * The view is null after destroy, so a count posted after that is dropped.
	 */
	private void notifyView(int total, int progress, int error) {
		if (this.view != null) {
			this.view.showProcessingInfo(total, progress, error);
		}
	}

	private void computeProcessingInfo() {
		Log.d(TAG, "getProcessingInfo");
		// Index 0 is the total, 1 the in-progress count and 2 the error count.
		int[] statusMap = this.processingManager.countStatuses();
		int total = statusMap[0];
		int progress = statusMap[1];
		int error = statusMap[2];
		// Counts add up to the total: reset the display
		if (total == progress + error) {
			if (this.view != null) {
				this.view.showProcessingInfo(0, 0, 0);
			}
		} else {
			if (this.view != null) {
				this.view.showProcessingInfo(total, progress, error);
			}
		}
	}

	@Override
	public void onProgress(int total, int progress, int error) {
		Log.d(TAG, "onProcessResult");
		// Deliver on the main thread
		new Handler(Looper.getMainLooper()).post(() -> notifyView(total, progress, error));
	}

	@Override
	public void onItemsCreated(Collection<ActionStep> items) {
	}

	@Override
	public void onItemsUpdated(Collection<ActionStep> items) {

	}

	@Override
	public void onItemsDeleted(Collection<ActionStep> items) {

	}

	@Override
	public void refresh() {
		if (this.processingManager != null) {
			// Starts processing of pending items; updated counts come back through onProgress.
			this.processingManager.processPending();
		}
	}

	@Override
	public void setData(Void data) {
		this.processingManager = TransactionProcessor.getInstance();
		this.transactionSource = MepCoreManager.getInstance().getSettings();
	}

	@Override
	public void attachView(ProcessingView2 view) {
		this.view = view;
		if (this.transactionSource != null) {
			this.transactionSource.addChangeListener(this);
		}
		if (this.processingManager != null) {
			this.processingManager.addListener(this);
		}
		this.computeProcessingInfo();
	}

	@Override
	public void detachView() {
		// The view reference is kept until destroy.
		if (this.processingManager != null) {
			this.processingManager.removeListener(this);
		}
		if (this.transactionSource != null) {
			this.transactionSource.removeChangeListener(this);
		}

	}

	@Override
	public void destroy() {
		this.view = null;
	}

	@Override
	public void updateProcessingInfo() {
		this.computeProcessingInfo();
	}
}
