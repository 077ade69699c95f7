/*
 * Screen that lists the mandatory-read attachments of one transaction step action, with a submit
 * button that is enabled only once every row is reviewed. onCreate builds the presenter from the
 * parceled transaction in the arguments and selects the step and action by id. onViewCreated
 * decodes the same argument again for the adapter and then binds the presenter, which pushes the
 * list through showAttachments. When the presenter relays a selected attachment, its id joins the
 * app-wide reviewed set, the rows are redrawn and submit is checked again. Submit posts a payload
 * of type 210 and closes the host activity.
 */
package app.transaction;

import parcel.ParcelUtils;

import app.core2.ApplicationDelegate;
import app.events2.Payload;
import app.model.Transaction;
import app.mvp.BaseFragment;
import app.mvp.MxPresenterFragment;
import app.events2.EventBus;
import flow.FlowData;
import permission.PermissionHelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.R;

import java.util.List;

public class TransactionAttachmentsFragment extends MxPresenterFragment<TransactionAttachmentsPresenter> implements TransactionAttachmentsView, View.OnClickListener {

    private RecyclerView recyclerView;
    protected final PermissionHelper<BaseFragment> presenterHolder = PermissionHelper.forFragmentHost(this);
    private AttachmentReviewAdapter adapter;
    private RecyclerView.AdapterDataObserver dataObserver;
    private Button submitButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here, before the view exists, so selectStep has already run
        // when bindView later calls refreshAttachments.
        this.presenter = new TransactionAttachmentsPresenter();
        this.presenter.setData(getBinderTransaction());
        // A missing key becomes "". selectStep ignores that, so no step is selected and
        // showAttachments is never called.
        String stepId = getArguments().containsKey("arg_transaction_step_id") ? getArguments().getString("arg_transaction_step_id") : "";
        String actionId = getArguments().containsKey("arg_transaction_stepaction_id") ? getArguments().getString("arg_transaction_stepaction_id") : "";
        this.presenter.selectStep(stepId, actionId);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_attachments, container, false);
    }

    @Override
    public void onDestroyView() {
        // The observer is removed before the view is torn down, so the adapter no longer holds it.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(this.dataObserver);
        }
        this.unregisterForContextMenu(this.recyclerView);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow finishes the whole host activity rather than popping only this
            // fragment.
            case android.R.id.home:
                getHostActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns null when there are no arguments, the key is absent or the parcel decodes to null.
     * Each call decodes the argument again.
     */
    private Transaction getBinderTransaction() {
        if (getArguments() == null) {
            return null;
        }

        if( getArguments().containsKey("arg_binder_transaction")) {
            BinderTransactionVO vo = (BinderTransactionVO) ParcelUtils.fromParcel(getArguments().getParcelable("arg_binder_transaction"));
            if (vo != null) {
                return vo.toBinderTransaction();
            }
        }
        return null;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar appBar = activity.getSupportActionBar();
            if (appBar != null) {
                appBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is turned on only when an action bar exists, which home
                // handling in onOptionsItemSelected relies on.
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(R.id.recyclerView);
        this.adapter = new AttachmentReviewAdapter(getHostActivity(), getBinderTransaction());
        if (this.getArguments() != null) {
            // Defaults to false when the extra is absent.
            this.adapter.setFromTransactionOverview(this.getArguments().getBoolean("extra_is_from_transaction_overview", false));
        }
        this.dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
            }
        };
        this.adapter.registerAdapterDataObserver(this.dataObserver);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getHostActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this.adapter);

        submitButton = view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        // bindView comes last because it may call showAttachments right away, and that drops the
        // data unless the adapter already exists.
        if (this.presenter != null) {
            this.presenter.bindView(this);
        }
    }

    @Override
    public void onAttachmentSelected(FlowData attachment) {
        //User select one attachment, then set it to hasAttached
        ApplicationDelegate.getInstance().getReviewedAttachmentIds().add(attachment.attachmentId);
        // The id is stored in ApplicationDelegate's set rather than in this fragment. allReviewed
        // compares against each row's transaction id, so attachmentId must carry that same id for
        // the row to count.
        if(this.adapter != null) {
            this.adapter.notifyDataSetChanged();
            if(this.submitButton != null) {
                // Submit is enabled once every row here has been opened.
                this.submitButton.setEnabled(allReviewed());
            }
        }
    }

    /** Whether each row's attachment id is among the reviewed ids, whatever else they hold. */
    private boolean allReviewed() {
        // With zero rows the loop never runs and the result is true, so submit is enabled. With 3
        // rows where only the first 2 are reviewed, it returns false at i = 2.
        for (int i = 0; i < this.adapter.getItemCount(); i++) {
            if (!ApplicationDelegate.getInstance().getReviewedAttachmentIds().contains(this.adapter.getItem(i).transaction.getId())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_submit == id) {
            // The payload is posted before finish so that subscribers receive it while the screen
            // still exists.
            EventBus.getDefault().post(new Payload(210));
            getHostActivity().finish();
        }
    }

    @Override
    public void showAttachments(List<Transaction.ReadRequirement> attachments) {
        // Before onViewCreated the adapter is null, and the list is dropped.
        if(this.adapter != null) {
            this.adapter.setData(attachments);
            if(this.submitButton != null)
                this.submitButton.setEnabled(allReviewed());
        }
    }
}
