/*
 * Shows a list of strings for the user to pick, in single or multiple choice. The selection is
 * kept as a list of the chosen strings, not positions, so equal strings are selected together.
 * Each tap updates that list, reports it to the SelectionListener and redraws every row. Binding
 * marks a row selected, with a check icon and tinted background, when its string is in the list.
 */
package mep.transaction.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import theme.ThemeColors;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

public class TransactionTypeAdapter extends RecyclerView.Adapter<TransactionTypeAdapter.TypeViewHolder> {
	private Context context;
	/**
	 * Any value other than "single_choiceMode" switches taps to toggle behaviour.
	 */
	private String choiceMode;
	private SelectionListener listener;
	private List<String> selected;
	private List<String> items;

	public TransactionTypeAdapter(Context context, SelectionListener listener) {
		choiceMode = "single_choiceMode";

		selected = new ArrayList<>();

		this.context = context;
		this.listener = listener;
	}

	public int getItemCount() {
		return this.items != null ? this.items.size() : 0;
	}

	/**
	 * Clears the list and tells the listener but does not redraw; callers must refresh the rows
	 * themselves.
	 */
	public void clearSelection() {
		if (this.selected != null) {
			this.selected.clear();
		}
		if (this.listener != null) {
			this.listener.onSelectionChanged(this.selected);
		}

	}

	/**
	 * Returns the live list, so later taps change what the caller holds.
	 */
	public List<String> getSelected() {
		return this.selected;
	}

	public void onBindViewHolder(TypeViewHolder typeViewHolder, int i) {
		typeViewHolder.label.setText(this.items.get(i));
		typeViewHolder.itemView.setTag(i);
		typeViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int transactionInd = (Integer) view.getTag();
				// Example with items A, B, C and A selected: in single mode tapping C leaves only
				// C. In toggle mode it gives A and C, and tapping A then leaves C.
				if (TextUtils.equals(TransactionTypeAdapter.this.choiceMode, "single_choiceMode")) {
					TransactionTypeAdapter.this.selected.clear();
					TransactionTypeAdapter.this.selected.add(TransactionTypeAdapter.this.items.get(transactionInd));
				} else if (TransactionTypeAdapter.this.selected.contains(TransactionTypeAdapter.this.items.get(transactionInd))) {
					TransactionTypeAdapter.this.selected.remove(TransactionTypeAdapter.this.items.get(transactionInd));
				} else {
					TransactionTypeAdapter.this.selected.add(TransactionTypeAdapter.this.items.get(transactionInd));
				}

				if (TransactionTypeAdapter.this.listener != null) {
					TransactionTypeAdapter.this.listener.onSelectionChanged(TransactionTypeAdapter.this.selected);
				}

				// The full redraw is needed because a single-mode tap can also unselect another
				// row.
				TransactionTypeAdapter.this.notifyDataSetChanged();
			}
		});
		boolean matchItem = this.selected.contains(this.items.get(i));
		typeViewHolder.checkIcon.setVisibility(matchItem ? View.VISIBLE : View.GONE);
		if (matchItem) {
			// Selected rows use the primary colour at 10% alpha and others the surface variant at
			// full alpha. Alpha is set in both branches because holders are recycled.
			typeViewHolder.background.setBackgroundColor(ThemeColors.getColor(typeViewHolder.background, R.attr.colorPrimary));
			typeViewHolder.background.setAlpha(0.1F);
		} else {
			typeViewHolder.background.setBackgroundColor(ThemeColors.getColor(typeViewHolder.background, R.attr.colorSurfaceVariant));
			typeViewHolder.background.setAlpha(1.0F);
		}

	}

	public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View itemView = inflater.inflate(R.layout.mep_transaction_type_item, parent, false);
		return new TypeViewHolder(itemView);
	}

	public void setChoiceMode(String choiceMode) {
		this.choiceMode = choiceMode;
	}

	public void setItems(List<String> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	/**
	 * A null list clears the selection; otherwise the given list itself becomes the selection. No
	 * listener call or redraw happens here.
	 */
	public void setSelected(List<String> items) {
		if (items == null) {
			if (this.selected != null) {
				this.selected.clear();
			}

		} else {
			if (this.selected != null) {
				this.selected = items;
			}

		}
	}

	interface SelectionListener {
		void onSelectionChanged(List<String> selected);
	}

	class TypeViewHolder extends RecyclerView.ViewHolder {
		private TextView label;
		private ImageView checkIcon;
		private View background;

		public TypeViewHolder(View itemView) {
			super(itemView);
			this.label = itemView.findViewById(R.id.tv_type);
			this.checkIcon = itemView.findViewById(R.id.iv_check);
			this.background = itemView.findViewById(R.id.layout_bg);
		}
	}
}
