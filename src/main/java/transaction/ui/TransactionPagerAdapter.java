/*
 * Supplies one TransactionDetailFragment per action step, ordered by timestamp with the newest
 * first.
 */
package transaction.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.model.ActionStep;
import app.process.TransactionDetailFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TransactionPagerAdapter extends FragmentStatePagerAdapter {

    private List<ActionStep> transactions = new ArrayList<>();

    /**
     * Compares explicitly rather than subtracting, so large timestamps can't overflow an int
     * result. Equal timestamps return 0 and, since Collections.sort is stable, keep their incoming
     * order.
     */
    private final Comparator<ActionStep> newestFirst = new Comparator<ActionStep>() {
        @Override
        public int compare(ActionStep t1, ActionStep t2) {
            long t1time = t1.getTimestamp();
            long t2time = t2.getTimestamp();

            if (t1time > t2time) {
                return -1;
            } else if (t1time == t2time) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    public TransactionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Fragment getItem(int pos) {
        return TransactionDetailFragment.createForTransaction(transactions.get(pos), false);
    }

    public ActionStep getTransaction(int pos) {
        // Out-of-range positions, including -1, return null rather than throwing.
        if (pos >= 0 && pos < transactions.size()) {
            return transactions.get(pos);
        }
        return null;
    }

    public void setTransactions(List<ActionStep> transactions) {
        // Keeps the caller's list itself and sorts it in place, so the caller sees the new order.
        // The caller must call notifyDataSetChanged afterward.
        this.transactions = transactions;

        Collections.sort(transactions, this.newestFirst);
    }
}
