/*
 * Shows who has and hasn't read a binder feed item. onViewCreated wires a RecyclerView to a
 * ReadReceiptsAdapter, unwraps the feed from the "BinderFeedVO" argument, and hands its board to
 * both the adapter and a new presenter. The presenter then calls back through onReceiptChanged and
 * showReceipts. onDestroyView tells the presenter to drop its view reference.
 */
package com.belrazo.binder.ui.chat;

import parcel.ParcelUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.mvp.MxFragment;
import app.binder.BinderService;
import app.model.Feed2;

import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.mepsdk.R;

import java.util.List;

public class ReadReceiptsFragment extends MxFragment implements ReadReceiptsView {

    private ReadReceiptsPresenter presenter;
    private ReadReceiptsAdapter adapter;
    private RecyclerView receiptsList;
    private Feed2 feed;

    private void onBackClicked(View view) {
        if (getHostActivity() != null) {
            getHostActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onReceiptChanged(BinderService.ItemState receipt) {
        if (adapter != null) {
            adapter.updateReceipt(receipt);
        }
    }

    @Override
    public void showReceipts(List<BinderService.ItemState> receipts) {
        if (adapter != null) {
            // setReceipts only rebuilds the sections, so this explicit refresh is what makes the
            // new list appear.
            adapter.setReceipts(receipts);
            adapter.notifyDataChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_read_receipts_detail, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null)
            presenter.destroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbarReadReceipts = view.findViewById(R.id.toolbar_read_receipt);
        toolbarReadReceipts.setNavigationOnClickListener(view1 -> onBackClicked(view1));
        presenter = new ReadReceiptsPresenterImpl();
        receiptsList = rootView.findViewById(R.id.read_receipts_list);
        receiptsList.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        adapter = new ReadReceiptsAdapter(getHostActivity());
        receiptsList.setAdapter(adapter);
        Bundle args = getArguments();
        BinderFeedVO vo = ParcelUtils.unwrap(args.getParcelable("BinderFeedVO"));
        // Without a feed the presenter is never attached, so the list stays empty.
        if (vo == null)
            return;
        feed = vo.toBinderFeed();
        if (feed != null) {
            adapter.setFeed(feed.getBoard());
            // setData must come before attachView, which builds its binder service from this
            // board. attachView must come before loadReceipts, which does nothing until that
            // service exists.
            presenter.setData(feed.getBoard());
            presenter.attachView(this);
            presenter.loadReceipts(feed);
        }
    }
}
