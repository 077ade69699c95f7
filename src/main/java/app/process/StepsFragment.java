/*
 * Hosts the screen for one step group of a transaction: it rebuilds the transaction from its
 * arguments, hands it to a presenter, and renders whatever the presenter pushes back through the
 * StepsView callbacks. Arguments are read in onCreate, view references are found in onViewCreated,
 * and only then is the presenter attached, since attaching at once calls the header, status and
 * list methods. Each status callback switches between the live progress bar and a status group
 * holding a static bar, a colored status pill and a your-step pill.
 */
package app.process;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.mepsdk.R;

import app.core2.ApplicationDelegate;
import app.model.Transaction;
import app.mvp.MxFragment;

import java.util.Collection;

public class StepsFragment extends MxFragment implements StepsView
{
    private int animationDuration = 300;

    private TextView badgeView;
    private TextView titleView;
    private TextView subtitleView;

    private MXGroupStepsProgressView progressView;
    private View statusGroup;
    private MXGroupStepsProgressView emptyProgressView;
    private TextView statusView;
    private TextView yoursView;

    private StepsPresenter presenter;
    private StepsAdapter adapter;

    /**
     * Keys written here must match the ones read in onCreate; order is the group to show and
     * currentOrder the group now being acted on, which the presenter compares to choose waiting
     * versus in-progress.
     */
    public static Bundle createArguments(@NonNull Transaction transaction, int order, int currentOrder) {
        Bundle args = new Bundle();
        args.putString("object_id", transaction.getObjectId());
        args.putString("item_id", transaction.getId());
        args.putInt("order_number", order);
        args.putInt("current_order_number", currentOrder);
        return args;
    }

    public StepsFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Missing ids default to empty strings and missing orders to -1 rather than failing
            // here.
            final String folderName = args.getString("object_id", "");
            final String stepId = args.getString("item_id", "");
            final Transaction transaction = Transaction.create(folderName, stepId);

            final int order = args.getInt("order_number", -1);
            final int currentOrder = args.getInt("current_order_number", -1);

            presenter = new StepsPresenterImpl(transaction, order, currentOrder);
        }

        // Created whatever the arguments, so the list can take its adapter in onViewCreated before
        // any data arrives.
        adapter = new StepsAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_transaction_group_steps, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the presenter's change listener and drops its view reference, so no later
        // callback touches destroyed views.
        presenter.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onViewCreated, goes through the back dispatcher so
        // registered back callbacks still run.
        if (android.R.id.home == id && getHostActivity() != null) {
            getHostActivity().getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity nxtActivity = (AppCompatActivity) getHostActivity();
        if (nxtActivity != null) {
            Toolbar toolbar = view.findViewById(R.id.trans_group_step_toolbar);
            nxtActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = nxtActivity.getSupportActionBar();
            // Options-menu callbacks are only requested when an action bar exists, so the up
            // handler is reached only in that case.
            if (actionBar != null) {
                // Up arrow shown, title hidden.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        badgeView = view.findViewById(R.id.trans_group_step_badge);
        titleView = view.findViewById(R.id.trans_group_step_title);
        subtitleView = view.findViewById(R.id.trans_group_step_subtitle);

        progressView = view.findViewById(R.id.trans_group_step_progress);
        statusGroup = view.findViewById(R.id.trans_group_step_status_group);
        emptyProgressView = view.findViewById(R.id.trans_group_step_progress_empty);
        statusView = view.findViewById(R.id.trans_group_step_status);
        yoursView = view.findViewById(R.id.trans_group_step_yours);

        // Must run after yoursView is found; the pill's text and color never change afterwards,
        // only its visibility.
        styleYourStep();

        RecyclerView recyclerView = view.findViewById(R.id.trans_group_step_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Must stay last: attaching at once calls showStepHeader, one status method and showSteps,
        // which use the fields and adapter set above.
        presenter.attachView(this);
    }

    private void styleYourStep() {
        final int color = ApplicationDelegate.getColor2(R.color.mxDarkYellow);
        yoursView.setText(R.string.YOUR_STEP);
        yoursView.setTextColor(color);
        // Requires the layout to give this view a GradientDrawable background; tinting it with the
        // text color at alpha 25 of 255, about 10 percent, makes a faint pill behind full-strength
        // text.
        GradientDrawable pillDrawable = (GradientDrawable) yoursView.getBackground();
        pillDrawable.setColor(color);
        pillDrawable.setAlpha(25);
    }

    /**
     * Same pill styling as styleYourStep, with the text and color chosen per outcome.
     */
    private void showStatus(int stringRes, int colorRes) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(stringRes);
        final int color = ApplicationDelegate.getColor2(colorRes);
        statusView.setTextColor(color);
        GradientDrawable pillDrawable = (GradientDrawable) statusView.getBackground();
        pillDrawable.setColor(color);
        pillDrawable.setAlpha(25);
    }

    @Override
    public void showStepHeader(int stepNumber, String groupName, int requiredCount, int assigneeCount) {
        // Fills STEP_X with the 1-based step position computed by the presenter, and the subtitle
        // with total assignees first, then the required count.
        badgeView.setText(ApplicationDelegate.getFormattedString(R.string.STEP_X, stepNumber));
        titleView.setText(groupName);
        subtitleView.setText(ApplicationDelegate.getFormattedString(R.string.x_Total_x_Required, assigneeCount, requiredCount));
    }

    @Override
    public void showInProgress(int approvedCount, int requiredCount) {
        // Only the live bar stays: the status group and your-step pill are hidden while approvals
        // are still coming in.
        statusGroup.setVisibility(View.GONE);
        yoursView.setVisibility(View.GONE);

        progressView.setVisibility(View.VISIBLE);
        // Shows approvals against the required count, for example 1 of 2.
        progressView.setProgress(approvedCount, requiredCount);
        progressView.setState(200);
    }

    @Override
    public void showDeclined(boolean currentUserInvolved) {
        progressView.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);

        // Declined and canceled hide the static bar and show only the colored status pill.
        emptyProgressView.setVisibility(View.GONE);
        showStatus(R.string.DECLINED, R.color.mxRed);

        yoursView.setVisibility(currentUserInvolved ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCompleted(int requiredCount, boolean currentUserInvolved) {
        progressView.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);

        emptyProgressView.setVisibility(View.VISIBLE);
        // A completed group draws a full bar, required of required, in state 100, with no status
        // pill.
        emptyProgressView.setProgress(requiredCount, requiredCount);
        emptyProgressView.setState(100);
        statusView.setVisibility(View.GONE);
        yoursView.setVisibility(currentUserInvolved ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showWaiting(int requiredCount, boolean currentUserInvolved) {
        progressView.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);

        emptyProgressView.setVisibility(View.VISIBLE);
        // A waiting group draws an empty bar, 0 of required, in state 300.
        emptyProgressView.setProgress(0, requiredCount);
        emptyProgressView.setState(300);

        statusView.setVisibility(View.GONE);
        yoursView.setVisibility(currentUserInvolved ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCanceled(boolean currentUserInvolved) {
        progressView.setVisibility(View.GONE);
        statusGroup.setVisibility(View.VISIBLE);

        emptyProgressView.setVisibility(View.GONE);
        showStatus(R.string.CANCELED, R.color.mxGrey40);
        yoursView.setVisibility(currentUserInvolved ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSteps(Collection<Transaction.Step> steps) {
        adapter.setSteps(steps);
    }

    @Override
    public void close() {
        Activity activity = getHostActivity();
        // Skips finishing when the host is already finishing, as when several matching deletions
        // arrive in one batch.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

}
