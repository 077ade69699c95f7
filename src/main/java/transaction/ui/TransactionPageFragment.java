/*
 * Shows a transaction's action steps in a swipeable pager, one detail page per step, and keeps the
 * toolbar title on the selected step. onCreate builds the presenter and hands it the Transaction
 * unwrapped from the BinderTransactionVO argument. onResume attaches this view and asks for a
 * refresh, and the presenter answers through showTransactions, which loads the adapter and moves
 * to the matching page. Page changes report the new selection back to the presenter, and EventBus
 * events of type 269 switch paging.
 */
package transaction.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.Subscribe;
import app.events2.EventBus;
import app.events2.Payload;
import app.model.ActionStep;
import app.model.Transaction;
import app.mvp.MxPresenterFragment;
import parcel.ParcelUtils;

import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.NoScrollViewPager;
import com.belrazo.util.Log;

import java.util.List;

public class TransactionPageFragment extends MxPresenterFragment<TransactionPagePresenter>
        implements TransactionPageView, ViewPager.OnPageChangeListener {

    public static final String TAG = "e";

    private Transaction initialTransaction;
    private ActionStep selectedTransaction;

    private NoScrollViewPager viewPager;
    private TransactionPagerAdapter adapter;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.presenter = new TransactionPagePresenterImpl();

        // Without this argument initialTransaction stays null and the presenter never gets
        // setData. Its refresh then has no manager, and no list is shown.
        if (getArguments() != null && getArguments().containsKey("BinderTransactionVO")) {
            BinderTransactionVO binderTransaction =
                    (BinderTransactionVO) ParcelUtils.unwrap(getArguments().getParcelable("BinderTransactionVO"));
            initialTransaction = binderTransaction.toBinderTransaction();
            presenter.setData(initialTransaction);
        }

        // Registration lasts for the whole fragment lifetime, not just the view's, so events can
        // arrive while viewPager is null. setPagingEnabled checks for that case.
        EventBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_page, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.unregister(this);
    }

    @Override
    public void onViewCreated(View inflated, Bundle savedInstanceState) {
        super.onViewCreated(inflated, savedInstanceState);

        toolbar = inflated.findViewById(R.id.toolbar_transaction_page);
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));

        viewPager = inflated.findViewById(R.id.transaction_view_pager);
        adapter = new TransactionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (presenter != null) {
            // The view is attached before refresh because refresh delivers its lists through the
            // view.
            this.presenter.attachView(this);
            this.presenter.refresh();
        }
    }

    @Subscribe
    public void onSubscribeEvent(Payload event) {
        int type = event.getType();
        if (269 == type) {
            // The payload must be a Boolean, and a null one fails on unboxing. The value goes
            // straight to setNoScroll.
            setPagingEnabled((Boolean) event.getData());
        }
    }

    private void onBackClicked(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * UI call back
     */
    @Override
    public void finishActivity() {
        getActivity().finish();
    }

    public void setPagingEnabled(boolean value) {
        if (viewPager != null) {
            viewPager.setNoScroll(value);
        }
    }

    protected void updateTitle(ActionStep tran) {
        if (tran == null) {
            Log.w(TAG, "updateTitle: userBinderTransaction not initialized!");
            return;
        }

        if (toolbar != null) {
            toolbar.setTitle(tran.getTitle());
        }
    }

    /**
     * The presenter keeps its own copy so that onItemsDeleted can close the screen when this step
     * is deleted.
     */
    private void setSelectedTransaction(ActionStep userBinderTransaction) {
        this.selectedTransaction = userBinderTransaction;
        if (presenter != null) {
            presenter.selectTransaction(userBinderTransaction);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (adapter != null) {
            // Returns null for a position outside the list. In that case updateTitle only logs a
            // warning.
            ActionStep tran = adapter.getTransaction(position);
            setSelectedTransaction(tran);
            updateTitle(selectedTransaction);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void showTransactions(List<ActionStep> actionStepVOList) {
        if (adapter != null && actionStepVOList != null) {
            // The adapter sorts this same list in place, newest first, so index i in the loop
            // below matches pager position i.
            adapter.setTransactions(actionStepVOList);
            adapter.notifyDataSetChanged();

            for (int i = 0; i < actionStepVOList.size(); i++) {
                ActionStep tran = actionStepVOList.get(i);
                if (selectedTransaction != null) {
                    // Matching uses both objectId and id. A match replaces the stored selection
                    // with the fresh object from the new list.
                    if (selectedTransaction.getObjectId().equals(tran.getObjectId())
                            && selectedTransaction.getId().equals(tran.getId())) {
                        setSelectedTransaction(tran);
                        updateTitle(tran);
                        viewPager.setCurrentItem(i);
                    }
                } else {
                    // set initial transaction
                    if (initialTransaction != null && initialTransaction.getObjectId().equals(tran.getObjectId())
                            && initialTransaction.getId().equals(tran.getId())) {
                        setSelectedTransaction(tran);
                        updateTitle(tran);
                        viewPager.setCurrentItem(i);
                        break;
                    }
                }
            }
        }
    }
}
