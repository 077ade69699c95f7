/*
 * Implements the QR feature: it generates a bitmap for text through QrCodeBitmaps and starts the
 * scanner activity from a fragment.
 */
package app.qrcode2;

import app.feature.QrCodeFeature;

import com.google.zxing.WriterException;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.google.zxing.QRScanActivity;
import com.belrazo.util.Log;

import app.qrcode.QrCodeBitmaps;

public class QrCodeFeatureImpl implements QrCodeFeature {

    @Override
    public Bitmap generateQrCode(String content, int size) {

        Log.i("QRScannerFeatureImpl", "generateQRCode: text={}", content);

        try {
            return QrCodeBitmaps.createQrBitmap(content, size);
        }  catch (WriterException ex) {
            Log.w("QRScannerFeatureImpl", "", ex);
            return null;
        }
    }

    @Override
    public void startScan(Fragment fragment, int requestCode) {
        Log.i("QRScannerFeatureImpl", "scan: requestCode={}", requestCode);
        Intent intent = new Intent(fragment.getContext(), QRScanActivity.class);
        // The scan result comes back to this fragment's onActivityResult under the same request
        // code.
        fragment.startActivityForResult(intent, requestCode);
    }
}
