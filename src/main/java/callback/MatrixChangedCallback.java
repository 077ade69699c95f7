package callback;

import android.graphics.Matrix;

/**
 * Told when the page's display matrix (zoom, pan) changes.
 */
public interface MatrixChangedCallback {
    void onMatrixChanged(Matrix matrix);
}
