package com.belrazo.mepsdk.transaction;

import app.mvp.BaseActivity;

import closed.ClosedTransactionListFragment;

import app.transaction.filter.TransactionFilterFragment;
import app.transaction.filter.TransactionFilterItem;

import listing.FilterOptionFragment;
import listing.TransactionListPresenter;
import listing.TransactionListPresenterImpl;
import listing.TransactionListView;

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

/**
 * Hosts the open list, closed list, search, filter and filter option screens in
 * R.id.layout_fragment, with a processing banner above them.
 */
public class TransactionListActivity extends BaseActivity
        implements TransactionListView, View.OnClickListener {
    public static final String TAG = TransactionListActivity.class.getName();
    private TransactionListPresenter presenter;
    private ClosedTransactionListFragment hostFragment;
    private TransactionListFragment mainFragment;
    private TransactionFilterFragment filterFragment;
    private View processLayout;
    private ImageView errorIcon;
    private TextView retryView;
    private TextView processInfoView;
    private ProgressLineView progressLineView;

    /**
     * Hides the banner. A message with what 0 is queued 5000 ms after a failed batch and removed
     * on retry.
     */
    Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            processLayout.setVisibility(View.GONE);
        }
    };

    /**
     * An Application context has no task to start into, so Android requires FLAG_ACTIVITY_NEW_TASK
     * there.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, TransactionListActivity.class);
        if (context instanceof android.app.Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }


    /**
     * Filters opened from the closed list send results to hostFragment, not mainFragment. Does
     * nothing when no closed list exists.
     */
    private void showHostFragmentListeners() {
        if (hostFragment == null) {
            return;
        }

        hostFragment.setOnActionListener(new ClosedTransactionListFragment.OnActionListener() {
            @Override
            public void onOpenSearch() {
                TransactionSearchFragment listFragment = new TransactionSearchFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, listFragment, TransactionSearchFragment.TAG).addToBackStack(FilterOptionFragment.TAG).commit();

                Bundle args = new Bundle();
                args.putBoolean("arg_closed", true);
                listFragment.setArguments(args);
            }

            @Override
            public void onOpenFilter(List<TransactionFilterItem> items) {
                filterFragment = new TransactionFilterFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, filterFragment, TransactionFilterFragment.TAG).addToBackStack(TransactionFilterFragment.TAG).commit();

                Bundle bundle = new Bundle();
                bundle.putBoolean("arg_closed", true);
                bundle.putSerializable("arg_transaction_filter", (Serializable) items);
                filterFragment.setArguments(bundle);
                filterFragment.setOnFilterListener(new TransactionFilterFragment.OnFilterListener() {
                    @Override
                    public void onFilterApplied(ArrayList<TransactionFilterItem> items) {
                        if (hostFragment != null) {
                            hostFragment.applyFilter(items);
                        }
                    }

                    @Override
                    public void onOpenOption(Bundle args) {
                        Fragment fragment = new FilterOptionFragment();
                        getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment, FilterOptionFragment.TAG).addToBackStack(FilterOptionFragment.TAG).commit();
                        fragment.setArguments(args);
                    }
                });

            }
        });
    }

    /**
     * Sends applied filters to the open list. Does nothing when no filter screen exists.
     */
    private void showFilterFragmentListeners() {
        if (filterFragment == null) {
            return;
        }

        filterFragment.setOnFilterListener(new TransactionFilterFragment.OnFilterListener() {
            @Override
            public void onFilterApplied(ArrayList<TransactionFilterItem> items) {
                if (mainFragment != null) {
                    mainFragment.applyFilter(items);
                }
            }

            @Override
            public void onOpenOption(Bundle args) {
                Fragment fragment = new FilterOptionFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment, FilterOptionFragment.TAG).addToBackStack(FilterOptionFragment.TAG).commit();
                fragment.setArguments(args);
            }
        });
    }

    @Override
    public void onBackToFragment() {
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
            if (fragment instanceof FilterOptionFragment) {
                if (filterFragment != null) {
                    int requestCode = fragment.getArguments().getInt("arg_request_code");
                    filterFragment.onOptionResult(requestCode, ((FilterOptionFragment) fragment).getSelection());
                }
            }
        }

        fragmentManager.popBackStack();
    }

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

            float progress = (float) (successCount + error) / sendingCount ;
            progressLineView.setProgress(progress);
        } else {
            // Once every item has finished with errors, the failure count is shown, progress
            // resets, and the banner hides after 5000 ms.
            if (error > 0) {
                errorIcon.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.VISIBLE);
                processInfoView.setText(getString(R.string.Failed_processing_out_of, error, sendingCount));

                progressLineView.setProgress(0f);
                hideHandler.sendEmptyMessageDelayed(0, 5000);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Cancels the queued hide so the banner stays visible during the retry.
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
        errorIcon = (ImageView) findViewById(R.id.iv_error);
        retryView = (TextView) findViewById(R.id.tv_try_again);
        retryView.setOnClickListener(this);

        processInfoView = (TextView) findViewById(R.id.tv_process_info);

        progressLineView = (ProgressLineView) findViewById(R.id.progressLineView);


        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Shows presenter progress only while a list fragment fills the container. Any other
        // screen hides the banner.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = fragmentManager.findFragmentById(R.id.layout_fragment);
                if (fragment instanceof TransactionListFragment
                        || fragment instanceof ClosedTransactionListFragment) {
                    if (presenter != null) {
                        presenter.updateProcessingInfo();
                    }
                } else {
                    showProcessingInfo(0,0,0);
                }
            }
        });

        // Fragments rebuilt by the system come back without listeners, so references are recovered
        // from the manager and the listeners are set again.
        if (savedInstanceState != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof TransactionListFragment) {
                        mainFragment = (TransactionListFragment)fragment;
                    } else if (fragment instanceof TransactionFilterFragment) {
                        filterFragment = (TransactionFilterFragment) fragment;
                    } else if (fragment instanceof ClosedTransactionListFragment) {
                        hostFragment = (ClosedTransactionListFragment) fragment;
                    }
                }

                showFilterFragmentListeners();
                showHostFragmentListeners();
            }
        } else {
            // Adds the open list only when the container is empty.
            if (fragmentManager.findFragmentById(R.id.layout_fragment) == null) {
                Bundle bundle = new Bundle();
                mainFragment = new TransactionListFragment();
                mainFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, mainFragment, TransactionListFragment.TAG).addToBackStack(TransactionListFragment.TAG).commit();
            }
        }


        // After a restore with no open list, no listener is set.
        if (mainFragment != null) {
            mainFragment.setTransactionListener(new TransactionListFragment.TransactionListener() {
                @Override
                public void onOpenSearch() {
                    Fragment fragment = new TransactionSearchFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment, TransactionSearchFragment.TAG).addToBackStack(FilterOptionFragment.TAG).commit();
                }

                @Override
                public void onOpenFilter(List<TransactionFilterItem> filterItems) {
                    filterFragment = new TransactionFilterFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, filterFragment, TransactionFilterFragment.TAG).addToBackStack(TransactionFilterFragment.TAG).commit();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("arg_transaction_filter", (Serializable) filterItems);
                    filterFragment.setArguments(bundle);

                    showFilterFragmentListeners();
                }

                @Override
                public void onOpenClosed() {
                    hostFragment = new ClosedTransactionListFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, hostFragment, ClosedTransactionListFragment.TAG).addToBackStack(FilterOptionFragment.TAG).commit();

                    showHostFragmentListeners();

                }

                @Override
                public void onScrollOffsetChanged(int y) {
                    setProcessTranslationY(y);
                }
            });
        }

        // The views bound above are used by showProcessingInfo, so they must exist before the
        // presenter attaches.
        presenter = new TransactionListPresenterImpl();
        presenter.setData(null);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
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
            getOnBackPressedDispatcher().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The value is negated so the banner moves up as the list scrolls. y=20 gives -20.
     */
    public void setProcessTranslationY(int y) {
        processLayout.setTranslationY(-y);
    }
}
