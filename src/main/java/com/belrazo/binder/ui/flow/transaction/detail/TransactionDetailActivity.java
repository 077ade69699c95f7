package com.belrazo.binder.ui.flow.transaction.detail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import app.model.Transaction;
import app.process.TransactionDetailFragment;
import parcel.ParcelUtils;

/**
 * One action (transaction) of a binder opened from a link: the stack activity with the action's
 * details, as Navigator opens a flow's transaction - ActionDetailsFragment for an action (type not
 * 0), TransactionDetailFragment for a plain transaction - with the transaction as
 * "BinderTransactionVO" and the binder as "binderId".
 */
public class TransactionDetailActivity extends MXStackActivity {

    public static Intent createIntent(Context context, String binderId, String transactionId) {
        Transaction transaction = Transaction.create(binderId, transactionId);
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(transaction);
        Bundle args = new Bundle();
        args.putParcelable("BinderTransactionVO", ParcelUtils.wrap(vo));
        args.putString("binderId", binderId);

        Intent intent = new Intent(context, TransactionDetailActivity.class);
        intent.putExtra("primary_fragment_clazz", transaction.getType() != 0
                ? ActionDetailsFragment.class.getName() : TransactionDetailFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
