/*
 * Callbacks the quick-connect presenter uses: install prompt, QR bitmap, or closing on error.
 */
package app.cyneza;

import android.graphics.Bitmap;

import app.mvp.MxView;

interface QuickConnectView extends MxView {
    void showInstallPrompt();

    void showQrCode(Bitmap qrCodeImage);

    void closeScreen();
}
