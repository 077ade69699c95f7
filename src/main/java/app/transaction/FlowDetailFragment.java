/*
 * Runs the detail screen for one transaction flow as a fragment: it sets up the toolbar, builds an
 * options menu for bookmarking and opening the conversation, and passes presenter callbacks on to
 * the single TransactionViewHolder held in transactionView. Every step callback ignores the list
 * it receives and asks the holder to rebind from its own transaction, so the holder must already
 * be bound for these updates to show. A new feed row makes the presenter unregister its listener,
 * reload the transaction and fetch the flow's attachments, in that order. On destroy the
 * reviewed-attachment id collection shared through ApplicationDelegate is cleared.
 */
package app.transaction;

import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.R;

import app.action.AbsFlowDetailsFragment;
import app.core2.ApplicationDelegate;
import app.meet.client.MEPClient;
import app.model.Activity2;
import app.model.BinderReference;
import app.model.EntityBase;
import app.model.Transaction;
import app.binder.SessionManager;

import java.util.List;

public abstract class FlowDetailFragment extends AbsFlowDetailsFragment<TransactionPresenter<TransactionView>, Transaction, TransactionViewHolder> implements TransactionView {
    public static final String TAG = "l";
    public TransactionViewHolder transactionView;

    /**
     * Returns 0 both when the fragment has no arguments and when "feed_sequence" is absent; the
     * value is only used when "View in Timeline" opens the chat.
     */
    private long getFeedSequence() {
        if (getArguments() != null)
            return getArguments().getLong("feed_sequence", 0l);
        return 0l;
    }

    @Override
    public void showStepsFromRepo(List<Transaction.Step> steps) {
        // The steps argument is not read; bindContent pulls the steps from the transaction the
        // holder already has.
        TransactionViewHolder transactionViewHolder = this.transactionView;
        if (transactionViewHolder != null) {
            transactionViewHolder.bindContent();
        }
    }

    @Override
    protected TransactionPresenter<TransactionView> createPresenter() {
        return new TransactionPresenter<>();
    }

    /**
     * True only when "arg_start_from_tag" is present and equals 5; this adds the "View in
     * Timeline" menu item and is passed to the attachment page view as one of its flags.
     */
    protected boolean isStartedFromTimeline() {
        if (getArguments() != null && getArguments().containsKey("arg_start_from_tag")) {
            return getArguments().getInt("arg_start_from_tag") == 5;
        }
        return false;
    }

    @Override
    protected void onViewsReady() {
        View appBarLayout = findViewInLayout(R.id.app_bar_layout);
        // Only the app bar's visibility depends on shouldShowToolbar; the toolbar below is
        // configured and installed as the action bar even when hidden.
        appBarLayout.setVisibility(shouldShowToolbar() ? View.VISIBLE : View.GONE);

        toolbar = (MaterialToolbar) findViewInLayout(R.id.toolbar_flow_detail);
        toolbar.setNavigationOnClickListener(v -> goBack(v));

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        // Both casts require the host activity to be an AppCompatActivity.
        if (getActivity() != null) {
            toolbar.setTitle(R.string.Transaction);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void showFeedRow(Activity2 row) {
        super.showFeedRow(row);
        if (this.presenter != null) {
            ((TransactionPresenter) this.presenter).unregisterListener();
            ((TransactionPresenter) this.presenter).reloadTransaction();
            ((TransactionPresenter) this.presenter).fetchFlowAttachments();
        }
    }

    @Override
    public void onAttachmentsReviewed(List<Long> ids) {
        if (this.transactionView != null) {
            this.transactionView.onIdsChanged(ids);
        }
    }

    @Override
    public void showStepUpdates(List<Transaction.Step> steps) {
        if (this.transactionView != null) {
            this.transactionView.bindContent();
        }
    }

    /**
     * Left empty, so feed items in this screen get no context menu entries.
     */
    @Override
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void showSteps(List<Transaction.Step> steps) {
        if (this.transactionView != null) {
            this.transactionView.bindContent();
        }
    }

    @Override
    public void showAttachments(List<BinderReference> binderReferences) {
        if (this.transactionView != null) {
            this.transactionView.setAttachments(binderReferences);
        }
    }

    @Override
    public void showIdsUpdated(List<Long> ids) {
        if (this.transactionView != null) {
            this.transactionView.refreshAction(ids);
        }
    }

    @Override
    public void onItemAction(EntityBase entityBase, boolean isFile, boolean isDdr) {
        Navigator.navigateToAttachmentsPageView2(getActivity(), binder2, flowItem, entityBase, null, true, true, false, isStartedFromTimeline(), true);
    }

    @Override
    public void showEmptyState() {
        if (flowItem != null && toolbar != null) {
            toolbar.setTitle(flowItem.getTitle());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Menu order values 2 and 3 keep Bookmark before View in Timeline; the bookmark label is
        // "Remove bookmark" when the flow has a non-empty pin and "Bookmark" otherwise.
        if (isStartedFromTimeline()) {
            if (canBookmark()) {
                menu.add(0, 1026, 2, this.getString(!TextUtils.isEmpty(flowItem.getPin()) ? R.string.Remove_bookmark : R.string.Bookmark));
            }
            menu.add(0, 1023, 3, R.string.View_in_Timeline);
        } else if (canBookmark()) {
            menu.add(0, 1026, 2, this.getString(!TextUtils.isEmpty(flowItem.getPin()) ? R.string.Remove_bookmark : R.string.Bookmark));
        }
        // The size check also counts items added by the superclass, so the menu is closed only
        // when neither adds anything.
        if (menu.size() == 0) {
            getActivity().closeOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 16908332) {
            getActivity().finish();
        } else if (id == 1026) {
            if (this.presenter != null) {
                // An empty pin is the same case in which onCreateOptionsMenu showed "Bookmark", so
                // the flag passed says which way the toggle should go.
                boolean isPinEmpty = TextUtils.isEmpty(this.flowItem.getPin());
                this.presenter.toggleBookmark("transaction", this.flowItem.getId(), isPinEmpty);
            }
        } else if (id == 1023) {
            MEPClient.openChat(this.flowItem.getFolderName(), this.getFeedSequence(), null);
        }

        // Every branch falls through to the superclass, so its return value is the result even for
        // items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing here keeps attachment ids reviewed on this screen from carrying into the next
        // transaction screen that reads the same collection.
        ApplicationDelegate.getInstance().getReviewedAttachmentIds().clear();
    }

    private void goBack(View v) {
        if (getActivity() != null)
            getActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void refreshView() {
        if (this.getActivity() == null) {
            return;
        }

        if (this.adapter != null) {
            // Only adapter position 0 is rebound; the activity check skips this once the fragment
            // is detached.
            this.adapter.notifyItemChanged(0);
        }
    }

    /**
     * Board-type binders never allow bookmarking; otherwise a pin editor type of 0 allows it, and
     * a null binder or any other editor type falls back to the session permission.
     */
    public boolean canBookmark() {
        if (binder2 != null && binder2.isBoardType()) {
            return false;
        }
        if (binder2 != null && binder2.getPinEditorType() == 0) return true;
        return SessionManager.getInstance().getPermissions().canPin();
    }
}
