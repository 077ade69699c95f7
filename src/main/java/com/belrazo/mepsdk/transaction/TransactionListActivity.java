/*
 * Hosts the transaction screens in R.id.layout_fragment, starting with TransactionListFragment on
 * a fresh launch. The list's listener stacks search, filter and closed-transaction screens on the
 * back stack. Filter results go to the open list or to the closed list, depending on which one
 * opened the filter screen. A back press passes a type picker's selection to the filter screen
 * before popping it. A ProcessingInfoPresenter reports processing counts to a progress strip that
 * is shown only over the list screens. After recreation, fragment references are found again in
 * the FragmentManager and their listeners are set again.
 */
package com.belrazo.mepsdk.transaction;

import app.mvp.MxActivity;

import app.mep.closedtx.ClosedTransactionsFragment;

import app.transaction.filter.TransactionFilterFragment;
import app.transaction.filter.TransactionFilterItem;

import mep.transaction.ui.TransactionTypeFragment;
import mep.transaction.ui.ProcessingPresenter;
import mep.transaction.ui.ProcessingInfoPresenter;
import mep.transaction.ui.ProcessingView2;

import search.TransactionSearchFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.ProgressLineView;
import com.belrazo.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransactionListActivity extends MxActivity
        implements ProcessingView2, View.OnClickListener {
    /**
     * Used as the log tag.
     */
    public static final String TAG = TransactionListActivity.class.getName();
    private ProcessingPresenter presenter;
    /**
     * The three fragment references below stay null until each screen is created or found again
     * after restore.
     */
    private ClosedTransactionsFragment hostFragment;
    private TransactionListFragment mainFragment;
    private TransactionFilterFragment filterFragment;
    private View processLayout;
    private ImageView errorIcon;
    private TextView retryView;
    private TextView processInfoView;
    private ProgressLineView progressLineView;

    /**
     * Any message hides the processing strip. It is queued with a 5000 ms delay after a failure
     * and cleared on retry and in onDestroy.
     */
    Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            processLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK, because there
     * is no task to start it in.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, TransactionListActivity.class);
        if (context instanceof android.app.Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }


    /**
     * Search and filter opened from the closed list both carry arg_closed true. Filter results
     * from here always go to hostFragment.
     */
    private void showHostFragmentListeners() {
        if (hostFragment == null) {
            return;
        }

        hostFragment.setListener(new ClosedTransactionsFragment.FilterListener() {
            @Override
            public void onSearch() {
                TransactionSearchFragment listFragment = new TransactionSearchFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, listFragment, TransactionSearchFragment.TAG).addToBackStack(TransactionTypeFragment.TAG).commit();

                Bundle args = new Bundle();
                args.putBoolean("arg_closed", true);
                listFragment.setArguments(args);
            }

            @Override
            public void onFilter(List<TransactionFilterItem> items) {
                filterFragment = new TransactionFilterFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, filterFragment, TransactionFilterFragment.TAG).addToBackStack(TransactionFilterFragment.TAG).commit();

                Bundle bundle = new Bundle();
                bundle.putBoolean("arg_closed", true);
                // The cast needs items to be a Serializable list implementation, or it throws
                // ClassCastException.
                bundle.putSerializable("arg_transaction_filter", (Serializable) items);
                filterFragment.setArguments(bundle);
                // Sets the result listener directly instead of through
                // showFilterFragmentListeners. After a restore, the arg_closed argument makes
                // showFilterFragmentListeners route results here too.
                filterFragment.setResultListener(new TransactionFilterFragment.FilterResultListener() {
                    @Override
                    public void onFilterApplied(ArrayList<TransactionFilterItem> items) {
                        if (hostFragment != null) {
                            hostFragment.setFilters(items);
                        }
                    }

                    @Override
                    public void openPicker(Bundle args) {
                        Fragment fragment = new TransactionTypeFragment();
                        getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment, TransactionTypeFragment.TAG).addToBackStack(TransactionTypeFragment.TAG).commit();
                        fragment.setArguments(args);
                    }
                });

            }
        });
    }

    /**
     * Sends applied filters to the open list, or to the closed list when the filter screen was
     * opened from it. Does nothing when no filter screen exists.
     */
    private void showFilterFragmentListeners() {
        if (filterFragment == null) {
            return;
        }

        // Read once from the arguments. Filter screens opened from the open list have no
        // arg_closed, so their results go to mainFragment.
        final boolean closed = filterFragment.getArguments() != null
                && filterFragment.getArguments().getBoolean("arg_closed");
        filterFragment.setResultListener(new TransactionFilterFragment.FilterResultListener() {
            @Override
            public void onFilterApplied(ArrayList<TransactionFilterItem> items) {
                if (closed) {
                    if (hostFragment != null) {
                        hostFragment.setFilters(items);
                    }
                } else if (mainFragment != null) {
                    mainFragment.setFilters(items);
                }
            }

            @Override
            public void openPicker(Bundle args) {
                Fragment fragment = new TransactionTypeFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment, TransactionTypeFragment.TAG).addToBackStack(TransactionTypeFragment.TAG).commit();
                fragment.setArguments(args);
            }
        });
    }

    /**
     * With at most one fragment present, back goes to mainFragment.handleBack and nothing is
     * popped. For example, with the stack list, filter, picker, back hands the picker's selection
     * to the filter screen and then pops the picker.
     */
    @Override
    protected void handleBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();

        int size = fragments.size();
        if (size <= 1) {
            if (mainFragment != null) {
                mainFragment.handleBack();
            }
            return;
        }

        Fragment fragment = fragments.get(size - 1);
        if (!(fragment instanceof TransactionFilterFragment)) {
            if (fragment instanceof TransactionTypeFragment) {
                if (filterFragment != null) {
                    // The request code comes from the picker's arguments, which openPicker passes
                    // in. A picker with no arguments would throw here.
                    int requestCode = fragment.getArguments().getInt("arg_request_code");
                    filterFragment.onSelectionResult(requestCode, ((TransactionTypeFragment) fragment).getSelectedItems());
                }
            }
        }

        fragmentManager.popBackStack();
    }

    /**
     * A sendingCount of zero or less, or equal to successCount, hides the strip. For example, 10
     * sent with 6 done and 1 failed shows progress 0.7. With 8 done and 2 failed it shows the "2
     * of 10" failure text and hides itself after 5 seconds.
     */
    @Override
    public void showProcessingInfo(int sendingCount, int successCount, int error) {
        Log.d(TAG, "updateProcessView " + sendingCount + " - " + successCount + " - " + error);
        if (sendingCount <= 0) {
            processLayout.setVisibility(View.GONE);
            return;
        }
        if (sendingCount == successCount) {
            processLayout.setVisibility(View.GONE);
            return;
        }

        processLayout.setVisibility(View.VISIBLE);
        if ((successCount + error) < sendingCount) {
            errorIcon.setVisibility(View.GONE);
            retryView.setVisibility(View.GONE);
            processInfoView.setText(R.string.Processing_transactions);

            // The float cast prevents integer division, which would always give 0 until everything
            // finished.
            float progress = (float) (successCount + error) / sendingCount ;
            progressLineView.setProgress(progress);
        } else {
            if (error > 0) {
                errorIcon.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.VISIBLE);
                processInfoView.setText(getString(R.string.Failed_processing_out_of, error, sendingCount));

                progressLineView.setProgress(0f);
                // Each failure report queues another delayed hide.
                hideHandler.sendEmptyMessageDelayed(0, 5000);
            }
        }
    }

    /**
     * Retry asks the presenter to refresh and drops any pending hide, so the strip stays visible
     * for the new run.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_try_again) {
            if (presenter != null) {
                presenter.refresh();
                hideHandler.removeMessages(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.mep_activity_transaction_list);

        processLayout = findViewById(R.id.layout_process);
        errorIcon = findViewById(R.id.iv_error);
        retryView = findViewById(R.id.tv_try_again);
        retryView.setOnClickListener(this);

        processInfoView = findViewById(R.id.tv_process_info);

        progressLineView = findViewById(R.id.progressLineView);


        final FragmentManager fragmentManager = getSupportFragmentManager();
        // A list or closed-list screen on top asks the presenter for current counts. Any other
        // screen hides the strip through the sendingCount <= 0 case.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = fragmentManager.findFragmentById(R.id.layout_fragment);
                if (fragment instanceof TransactionListFragment
                        || fragment instanceof ClosedTransactionsFragment) {
                    if (presenter != null) {
                        presenter.updateProcessingInfo();
                    }
                } else {
                    showProcessingInfo(0,0,0);
                }
            }
        });

        // The FragmentManager recreates the fragments, so references are found again by type and
        // the result listeners are set on the restored instances.
        if (savedInstanceState != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof TransactionListFragment) {
                        mainFragment = (TransactionListFragment)fragment;
                    } else if (fragment instanceof TransactionFilterFragment) {
                        filterFragment = (TransactionFilterFragment) fragment;
                    } else if (fragment instanceof ClosedTransactionsFragment) {
                        hostFragment = (ClosedTransactionsFragment) fragment;
                    }
                }

                showFilterFragmentListeners();
                showHostFragmentListeners();
            }
        } else {
            // The list is added only when the container is empty. It is also put on the back
            // stack, and handleBackPressed treats a single fragment as the root.
            if (fragmentManager.findFragmentById(R.id.layout_fragment) == null) {
                Bundle bundle = new Bundle();
                mainFragment = new TransactionListFragment();
                mainFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, mainFragment, TransactionListFragment.TAG).addToBackStack(TransactionListFragment.TAG).commit();
            }
        }


        // Runs after both fresh start and restore. If no list fragment was found, no list listener
        // is set.
        if (mainFragment != null) {
            mainFragment.setListener(new TransactionListFragment.TransactionListener() {
                @Override
                public void onSearchClick() {
                    Fragment fragment = new TransactionSearchFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment, TransactionSearchFragment.TAG).addToBackStack(TransactionTypeFragment.TAG).commit();
                }

                @Override
                public void onFilterClick(List<TransactionFilterItem> filterItems) {
                    filterFragment = new TransactionFilterFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, filterFragment, TransactionFilterFragment.TAG).addToBackStack(TransactionFilterFragment.TAG).commit();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("arg_transaction_filter", (Serializable) filterItems);
                    filterFragment.setArguments(bundle);

                    // This filter screen has no arg_closed, so showFilterFragmentListeners routes
                    // its results to mainFragment.
                    showFilterFragmentListeners();
                }

                @Override
                public void onClosedClick() {
                    hostFragment = new ClosedTransactionsFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, hostFragment, ClosedTransactionsFragment.TAG).addToBackStack(TransactionTypeFragment.TAG).commit();

                    // Sets the search and filter listeners on the new closed-list fragment.
                    showHostFragmentListeners();

                }

                @Override
                public void onHeightChanged(int y) {
                    // Keeps the strip positioned against the list's reported height.
                    setProcessTranslationY(y);
                }
            });
        }

        // Created after the views are bound, because attachView can lead straight to
        // showProcessingInfo, which uses them.
        presenter = new ProcessingInfoPresenter();
        presenter.setData(null);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        // Clears pending hides so the handler does not touch views after the activity is
        // destroyed.
        hideHandler.removeMessages(0);
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar home button is handled like the system back button.
            getOnBackPressedDispatcher().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public void setProcessTranslationY(int y) {
        // The value is negated, so the strip moves up by y pixels.
        processLayout.setTranslationY(-y);
    }
}
