package app.cyneza;

import app.mvp.Presenter;

/**
 * Presenter for the quick connect screen, which decides whether the QR code is shown.
 */
interface QuickConnectPresenter extends Presenter<QuickConnectView, Void> {

    boolean canShowQrCode();
}
