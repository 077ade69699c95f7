/*
 * Shows a list of action steps as cards in a RecyclerView, newest first. setTransactions stores
 * and sorts the list. Each bind then parses the step's card JSON into components, builds one view
 * through CardViewFactory and places it in the row's card container. Tapping a row looks the step
 * up again by the position stored in the row's tag and opens it, unless selection is disabled.
 */
package mep.transaction.ui;

import app.common.TransactionUtils;
import app.model.ActionStep;
import app.util.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import board.cards.CardViewFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PendingTransactionAdapter extends RecyclerView.Adapter<PendingTransactionAdapter.PendingViewHolder> {

	private List<ActionStep> transactions;
	/**
	 * Read when a card is built and again on every click. A change therefore applies to clicks at
	 * once, but reaches card views only once rows are rebound.
	 */
	private boolean selectionDisabled;
	private Context context;
	/**
	 * Orders steps by updated time, descending: for times 300 and 100 the step at 300 comes first,
	 * and equal times compare as 0.
	 */
	private final Comparator<ActionStep> dateComparator = new Comparator<ActionStep>() {
		@Override
		public int compare(ActionStep lhs, ActionStep rhs) {
			long lhsTime = lhs.getUpdatedTime();
			long rhsTime = rhs.getUpdatedTime();
			if (lhsTime > rhsTime) {
				return -1;
			}
			return lhsTime == rhsTime ? 0 : 1;
		}
	};

	public PendingTransactionAdapter(Context context) {
		this.selectionDisabled = false;
		this.context = context;
	}

	private void sortTransactions() {
		Collections.sort(this.transactions, this.dateComparator);
	}

	public int getItemCount() {
		// A null list, as before the first setTransactions call, shows zero rows.
		return this.transactions != null ? this.transactions.size() : 0;
	}

	public void onBindViewHolder(PendingViewHolder pendingViewHolder, int i) {
		ActionStep step = this.transactions.get(i);
		String json = step.getCard();
		// A step without card JSON shows no card and cannot be opened.
		if (StringUtils.isNullOrEmpty(json)) {
			// Holders are recycled, so the container, tag and listener are cleared here; otherwise
			// the row would keep the card and click action of an earlier step.
			pendingViewHolder.cardRoot.removeAllViews();
			pendingViewHolder.itemView.setTag(null);
			pendingViewHolder.itemView.setOnClickListener(null);
			return;
		}

		JsonParser parser = new JsonParser();
		// The card text must be a JSON array; Gson's getAsJsonArray throws for any other JSON
		// value.
		JsonArray array = parser.parse(json).getAsJsonArray();
		Gson gson = new Gson();
		ArrayList<ComponentEntity> cards = new ArrayList<>();

		for (JsonElement element : array) {
			ComponentEntity entity = gson.fromJson(element, ComponentEntity.class);
			cards.add(entity);
		}

		// A leading BE4 component shows the step's item count
		if (!cards.isEmpty()) {
			ComponentEntity card = cards.get(0);
			if (card.getId().equals("BE4")) {
				card.setLabel(String.valueOf(step.getItemCount()));
			}
		}

		View view = CardViewFactory.createFeedFromList(this.context, cards, !this.selectionDisabled, null);
		pendingViewHolder.cardRoot.removeAllViews();
		pendingViewHolder.cardRoot.addView(view);
		// If the layout has no view_unread view, findViewById gave null and no badge is shown;
		// otherwise only stale steps show it.
		if (pendingViewHolder.unreadBadge != null) {
			pendingViewHolder.unreadBadge.setVisibility(step.isStale() ? View.VISIBLE : View.GONE);
		}
		pendingViewHolder.itemView.setTag(i);
		pendingViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (PendingTransactionAdapter.this.selectionDisabled)
					return;
				// The tag holds the position from the last bind, and the step is fetched from the
				// current list at click time.
				int transactionInd = (Integer) view.getTag();
				ActionStep step = PendingTransactionAdapter.this.transactions.get(transactionInd);
				TransactionUtils.openTransaction(PendingTransactionAdapter.this.context, step);
			}
		});
	}

	public PendingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View itemView = inflater.inflate(R.layout.mep_transaction_pending_item, parent, false);
		return new PendingTransactionAdapter.PendingViewHolder(itemView);
	}

	/**
	 * The list must be non-null. Collections.sort reorders it in place, so the caller's own list
	 * ends up newest first, and then every row is redrawn.
	 */
	public void setTransactions(List<ActionStep> items) {
		this.transactions = items;
		this.sortTransactions();
		this.notifyDataSetChanged();
	}

	public void setSelectionDisabled(boolean disabled) {
		this.selectionDisabled = disabled;
	}

	class PendingViewHolder extends RecyclerView.ViewHolder {
		private LinearLayout cardRoot;
		private View unreadBadge;

		public PendingViewHolder(View itemView) {
			super(itemView);
			this.cardRoot = itemView.findViewById(R.id.layout_card_root);
			this.unreadBadge = itemView.findViewById(R.id.view_unread);
		}
	}
}
