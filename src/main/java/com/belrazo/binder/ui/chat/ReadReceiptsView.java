package com.belrazo.binder.ui.chat;

import app.binder.BinderService;
import app.mvp.MxView;

import java.util.List;

/**
 * Callbacks the read receipts presenter uses to hand the screen a full receipt list or one changed
 * receipt.
 */
public interface ReadReceiptsView extends MxView {

    /**
     * Read receipt changed
     */
    void onReceiptChanged(BinderService.ItemState receipt);


    void showReceipts(List<BinderService.ItemState> receipts);
}
