/*
 * Screen that lets the user pick transaction types, beneficiaries or currencies from a list passed
 * in its arguments. onCreate reads the items and choice mode and builds the adapter. onViewCreated
 * then wires the toolbar, clear button and list and applies the initial selection. The fragment
 * listens to the adapter so the clear button reflects the selection count, and getSelectedItems
 * exposes the adapter's live selection. Arguments must be set, since getArguments is used without
 * a null check.
 */
package mep.transaction.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.ApplicationDelegate;
import app.mvp.MxFragment;

import com.belrazo.mepsdk.R;

import java.util.List;

public class TransactionTypeFragment extends MxFragment implements TransactionTypeAdapter.SelectionListener, View.OnClickListener {
	public static final String TAG = "h";
	private RecyclerView recyclerView;
	private TransactionTypeAdapter adapter;
	private List<String> dataItems;
	private TextView clearButton;

	private List<String> readSelectionArgument() {
		if (this.getArguments().containsKey("arg_select")) {
			return this.getArguments().getStringArrayList("arg_select");
		}
		return null;
	}

	@Override
	public void onSelectionChanged(List<String> selected) {
		// The button stays visible in both cases. With nothing selected it is disabled and reads
		// plain Clear; otherwise it is enabled and shows the count, for example 3 for three items.
		if (selected == null || selected.isEmpty()) {
			this.clearButton.setVisibility(View.VISIBLE);
			this.clearButton.setEnabled(false);
			this.clearButton.setText(this.getString(R.string.Clear));
		} else {
			this.clearButton.setVisibility(View.VISIBLE);
			this.clearButton.setEnabled(true);
			this.clearButton.setText(ApplicationDelegate.getFormattedString(R.string.Clear_x, selected.size()));
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.tv_clear) {
			if (this.adapter != null) {
				this.adapter.clearSelection();
				// clearSelection does not redraw, so the rows are refreshed here to drop their
				// check marks.
				this.adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getArguments().containsKey("arg_data")) {
			this.dataItems = this.getArguments().getStringArrayList("arg_data");
		}

		this.adapter = new TransactionTypeAdapter(this.getActivity(), this);
		if (this.getArguments().containsKey("arg_choose")) {
			String choiceMode = this.getArguments().getString("arg_choose");
			this.adapter.setChoiceMode(choiceMode);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_transaction_type, container, false);
		// Kept in the inherited rootView field as well as returned.
		this.rootView = root;
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		AppCompatActivity activity = (AppCompatActivity) this.getActivity();

		if (activity != null) {
			activity.setSupportActionBar(toolbar);
			ActionBar ab = activity.getSupportActionBar();
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
				this.setHasOptionsMenu(true);
			}
		}

		this.clearButton = view.findViewById(R.id.tv_clear);
		this.clearButton.setOnClickListener(this);
		// The selection is set before the items because setItems triggers the redraw that shows
		// it. onSelectionChanged is called by hand since setSelected does not notify the listener,
		// and clearButton must already be assigned for that call.
		this.adapter.setSelected(this.readSelectionArgument());
		this.adapter.setItems(this.dataItems);
		this.onSelectionChanged(this.readSelectionArgument());
		this.recyclerView = view.findViewById(R.id.recyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
		this.recyclerView.setLayoutManager(layoutManager);
		this.recyclerView.setAdapter(this.adapter);
		// A missing request code reads as 0, which, like any code other than 201, 202 or 203,
		// keeps the layout's own title.
		int rgCode = this.getArguments().getInt("arg_request_code");
		if (rgCode == 201) {
			toolbar.setTitle(R.string.Transaction_Type);
		} else if (rgCode == 202) {
			toolbar.setTitle(R.string.Beneficiary);
		} else if (rgCode == 203) {
			toolbar.setTitle(R.string.Currency);
		}
	}

	public List<String> getSelectedItems() {
		return this.adapter != null ? this.adapter.getSelected() : null;
	}
}
