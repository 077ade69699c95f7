package com.belrazo.binder.ui.chat;

import app.model.Board;
import app.model.Feed2;
import app.mvp.Presenter;

/**
 * Presenter for the read receipts screen, attached to a ReadReceiptsView with a Board as its data.
 */
public interface ReadReceiptsPresenter extends Presenter<ReadReceiptsView, Board> {

    void loadReceipts(Feed2 feed);
}
