/*
 * A tappable label that holds one camera flash mode and shows its name. Each click advances the
 * mode through ORDER, refreshes the text and then reports the new mode. setFlashMode changes the
 * mode and the label without notifying anyone.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.mepsdk.R;

/**
 * The scanner's flash switch: each tap moves to the next mode (off, auto, on, torch) and tells the
 * listener; the mode values are CameraView's FLASH_* constants.
 */
public class DocScanFlashView extends AppCompatTextView {

    public interface FlashModeListener {
        void onFlashModeChanged(int mode);
    }

    /**
     * The tap cycle. next() wraps around with a modulo, so FLASH_TORCH at index 3 gives (3 + 1) %
     * 4 = 0, which is FLASH_OFF.
     */
    private static final int[] ORDER = {CameraView.FLASH_OFF, CameraView.FLASH_AUTO, CameraView.FLASH_ON, CameraView.FLASH_TORCH};

    private int flashMode = CameraView.FLASH_OFF;
    private FlashModeListener listener;

    public DocScanFlashView(Context context) {
        this(context, null);
    }

    public DocScanFlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            // The mode and label are updated before the listener is called, so the listener
            // receives the new value.
            setFlashMode(next(flashMode));
            if (listener != null) {
                listener.onFlashModeChanged(flashMode);
            }
        });
        // The label starts as the FLASH_OFF text instead of being blank.
        showMode();
    }

    public void setOnFlashModeChangedListener(FlashModeListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the mode without telling the listener (restoring a saved mode).
     */
    public void setFlashMode(int mode) {
        flashMode = mode;
        showMode();
    }

    public int getFlashMode() {
        return flashMode;
    }

    private static int next(int mode) {
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i] == mode) {
                return ORDER[(i + 1) % ORDER.length];
            }
        }
        // A mode not in ORDER, such as one restored from elsewhere, restarts the cycle at
        // FLASH_OFF.
        return ORDER[0];
    }

    private void showMode() {
        int text;
        switch (flashMode) {
            case CameraView.FLASH_ON:
                text = R.string.Flash_on;
                break;
            case CameraView.FLASH_AUTO:
                text = R.string.Flash_auto;
                break;
            case CameraView.FLASH_TORCH:
                text = R.string.Flash_torch;
                break;
            // Covers FLASH_OFF and any value the other cases do not match.
            default:
                text = R.string.Flash_off;
                break;
        }
        setText(text);
    }
}
