/*
 * Relays each candidate point that the ZXing decoder reports during a scan straight to the
 * ViewfinderView given at construction, through its addPossibleResultPoint method.
 */
package app.scan;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.view.ViewfinderView;

/**
 * Forwards possible result points to the viewfinder.
 */
public final class ViewfinderResultHandler implements ResultPointCallback {

    private final ViewfinderView viewfinder;

    public ViewfinderResultHandler(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint resultAction) {
        viewfinder.addPossibleResultPoint(resultAction);
    }

}
