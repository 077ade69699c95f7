/*
 * Lists total amounts, one row per key of the map given to setTotals. The map's entries are copied
 * into two parallel lists, with each key and its amount at the same index. Together these back
 * each row's label, key text and formatted amount.
 */
package mep.transaction.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core2.ApplicationDelegate;

import com.belrazo.mepsdk.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransactionTotalAdapter extends RecyclerView.Adapter<TransactionTotalAdapter.TotalViewHolder> {

	private List<String> items;
	private List<Double> amounts;

	public TransactionTotalAdapter(Context context) {
		this.items = new ArrayList<>();
		this.amounts = new ArrayList<>();
	}

	public int getItemCount() {
		return this.items != null ? this.items.size() : 0;
	}

	public void onBindViewHolder(TotalViewHolder totalViewHolder, int i) {
		String uk = this.items.get(i);
		Double amount = this.amounts.get(i);

		// A null or empty key gives the plain total label and hides the key view. Any other key is
		// appended to the label in parentheses and also shown on its own.
		if (TextUtils.isEmpty(uk)) {
			totalViewHolder.label.setText(R.string.Total_Amount);
			totalViewHolder.usd.setVisibility(View.GONE);
		} else {
			String text = ApplicationDelegate.getString2(R.string.Total_Amount) + " (" + uk + ")";
			totalViewHolder.label.setText(text);
			totalViewHolder.usd.setVisibility(View.VISIBLE);
			totalViewHolder.usd.setText(uk);
		}
		// Always two decimals and no grouping: 1234.5 shows as "1234.50" and 0 as "0.00".
		DecimalFormat df2 = new DecimalFormat("#0.00");
		df2.setGroupingUsed(false);
		totalViewHolder.amount.setText(df2.format(amount));
	}

	public TotalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View itemView = inflater.inflate(R.layout.item_transaction_edit_total, parent, false);
		return new TransactionTotalAdapter.TotalViewHolder(itemView);
	}

	public void setTotals(LinkedHashMap<String, Double> totals) {
		this.items.clear();
		this.amounts.clear();

		// The map must be non-null. A LinkedHashMap keeps insertion order, so rows appear in the
		// order the caller added entries.
		for (Map.Entry<String, Double> entry : totals.entrySet()) {
			this.items.add(entry.getKey());
			this.amounts.add(entry.getValue());
		}

		this.notifyDataSetChanged();
	}

	class TotalViewHolder extends RecyclerView.ViewHolder {
		private TextView label;
		private TextView amount;
		private TextView usd;

		public TotalViewHolder(View itemView) {
			super(itemView);
			label = itemView.findViewById(R.id.tv_total);
			amount = itemView.findViewById(R.id.tv_total_amount);
			usd = itemView.findViewById(R.id.tv_usd);
		}
	}
}
