package app.feature;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

/**
 * QR codes: drawing one for a text, and scanning one with the camera (the result goes to the
 * fragment's onActivityResult under the request code).
 */
public interface QrCodeFeature {

    /**
     * A size x size QR code of the content; null when it cannot be encoded.
     */
    Bitmap generateQrCode(String content, int size);

    void startScan(Fragment fragment, int requestCode);
}
