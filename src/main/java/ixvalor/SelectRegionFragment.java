/*
 * Lists the available call-in numbers and returns the one the user taps to the caller as an
 * activity result. onCreate reads the current location and number from the arguments and creates
 * the presenter. onViewCreated builds an IxvaLorAdapter that marks that pair and then attaches the
 * presenter, which fills the adapter with LiveMeetManager's telephony numbers. Tapping a row
 * finishes the host activity with RESULT_OK and that row's value and key.
 */
package ixvalor;

import app.mvp.MxFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import app.model.KeyValueItem;

import java.util.List;

public class SelectRegionFragment extends MxFragment implements SelectRegionView, AdapterView.OnItemClickListener, View.OnClickListener {

    private IxvaLorAdapter adapter;
    private SelectRegionPresenter presenter;
    private ListView listView;
    private String location;
    private String number;

    private void onClose() {
        UIDeviceHelper.finishActivity(getHostActivity());
    }

    private void onNavigationClick(View v) {
        onClose();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds the current location and number sent by IxvaLorFragment, so the adapter can check
        // the matching row.
        this.location = (String) super.getArguments().get("extra_key_location");
        this.number = (String) super.getArguments().get("extra_key_number");

        presenter = new SelectRegionPresenterImpl();

        // The presenter takes no data; the list is loaded only when it attaches.
        presenter.setData(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_region, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // destroy clears the presenter's view reference when the view goes, and onDestroy then
        // drops the presenter entirely.
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bundle keys must match what IxvaLorFragment reads in onActivityResult.
        KeyValueItem item = adapter.getItem(position);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The value is the location and the key the number, the same split IxvaLorAdapter uses to
        // mark a row.
        bundle.putString("extra_key_location", item.getValue());
        bundle.putString("extra_key_number", item.getKey());
        intent.putExtras(bundle);
        // RESULT_OK is required; IxvaLorFragment ignores any other result.
        UIDeviceHelper.finishWithResultNoTransition(getHostActivity(), Activity.RESULT_OK, intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar mToolbar = view.findViewById(R.id.toolbar_select_region);
        mToolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        listView = rootView.findViewById(android.R.id.list);
        adapter = new IxvaLorAdapter(getHostActivity(), location, number);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this);

        // Attach after the adapter is set, because setListItems drops the items while adapter is
        // null.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void setListItems(List<KeyValueItem> items) {
        if (adapter != null) {
            adapter.addAll(items);
        }
    }
}
