/*
 * Splits the transaction source's action steps into pending and other lists for the view,
 * optionally filtered by categories. The presenter registers for change events in attachView and
 * redraws with the last categories on each create, update or delete. Approving builds each step's
 * approval step and hands them to TransactionProcessor in one bulk call. It then clears the unread
 * badges of the approved steps' parents. setData must run before attachView, which uses the source
 * without a null check.
 */
package mep.transaction.ui;

import app.binder.MyProfileInteractorImpl;
import app.collab.ChangeListener;
import app.collab.MepCoreManager;
import app.collab.TransactionManager;
import androidx.collection.ArrayMap;
import app.common.TransactionUtils;
import app.model.ActionStep;
import app.model.Transaction;
import app.process.TransactionProcessor;
import app.transaction.filter.TransactionFilterItem;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransactionPendingListPresenter implements TransactionPendingPresenter, ChangeListener<ActionStep> {
	private static final String TAG = "g";
	private TransactionPendingView view;
	private TransactionManager transactionSource;
	private List<TransactionFilterItem> categories;

	private void markAsRead(Collection<ActionStep> steps) {
		List<String> ids = new ArrayList<>();
		for (ActionStep step : steps) {
			// A step counts as unread if it is stale or has items. Its parent's id is collected,
			// so two steps with one parent add that id twice.
			if (step.isStale() || step.getItemCount() > 0) {
				ids.add(step.getParent().getId());
			}
		}
		if (!ids.isEmpty()) {
			MyProfileInteractorImpl.clearUnreadBadges(ids, null);
		}
	}

	@Override
	public void onItemsCreated(Collection<ActionStep> items) {
		this.showGroupedTransactions(this.categories);
	}

	@Override
	public void onItemsUpdated(Collection<ActionStep> items) {
		this.showGroupedTransactions(this.categories);
	}

	@Override
	public void onItemsDeleted(Collection<ActionStep> items) {
		this.showGroupedTransactions(this.categories);
	}

	@Override
	public void markAllRead() {
		if (transactionSource != null) {
			markAsRead(transactionSource.getActionSteps());
		}
	}

	@Override
	public void setData(Void data) {
		this.transactionSource = MepCoreManager.getInstance().getSettings();
	}

	@Override
	public void attachView(TransactionPendingView view) {
		this.view = view;
		this.transactionSource.addChangeListener(this);
		// Starts unfiltered and stores null as the categories, so change events stay unfiltered
		// until a caller passes categories.
		this.showGroupedTransactions(null);
	}

	@Override
	public void detachView() {
		if (this.transactionSource != null) {
			this.transactionSource.removeChangeListener(this);
		}
	}

	@Override
	public void destroy() {
		this.view = null;
	}

	@Override
	public void showGroupedTransactions(List<TransactionFilterItem> categories) {
		this.categories = categories;
		List<ActionStep> steps = this.transactionSource.getActionSteps();

		// Filtering and splitting work on this copy, not on the list returned by the source.
		ArrayList<ActionStep> origSteps = new ArrayList<>(steps);
		List<ActionStep> pending = new ArrayList<>(), other = new ArrayList<>();
		ArrayList<ActionStep> pendingOwn = new ArrayList<>();

		if (categories != null && !categories.isEmpty()) {
			TransactionUtils.applyFilters(origSteps, categories);
		}

		TransactionUtils.splitByStatus(origSteps, pending, other, pendingOwn);

		// The empty state is shown only when filters are active and leave nothing; with no
		// filters, empty lists still go to the view.
		if (categories != null && !categories.isEmpty() && pending.isEmpty() && other.isEmpty()) {
			if (this.view != null) {
				this.view.showEmpty();
			}
		} else {
			if (this.view != null) {
				this.view.showPendingTransactions(pending);
				this.view.showOtherTransactions(other);
			}
		}
	}

	@Override
	public void approveTransactions(List<ActionStep> selected) {
		if (selected == null || selected.isEmpty()) {
			return;
		}

		ArrayMap<ActionStep, Transaction.Step> approveMap = new ArrayMap<>();

		for (ActionStep step : selected) {
			Transaction.Step approveStep = TransactionUtils.getApprovalStep(step);
			// Steps without an approval step are left out of the bulk call but are still marked
			// read below.
			if (approveStep != null) {
				approveMap.put(step, approveStep);
			}
		}
		Log.d(TAG, "approve map = " + approveMap);
		TransactionProcessor.getInstance().processBulk(approveMap);

		markAsRead(selected);
	}
}
