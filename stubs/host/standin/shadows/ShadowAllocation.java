package standin.shadows;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the memory of a RenderScript allocation (kept by the device's RenderScript driver,
 * a native library the host does not have: Robolectric's RenderScript makes allocations, but what
 * is copied into them is lost and a bitmap copied out stays blank). The allocation keeps the bytes
 * copied into it and the pixels a script writes into it (ShadowScriptIntrinsicYuvToRGB), and copies
 * those pixels out into a bitmap.
 */
@Implements(Allocation.class)
public class ShadowAllocation {

    byte[] bytes;
    int[] pixels;

    @Implementation
    protected void copyFrom(byte[] data) {
        bytes = data.clone();
    }

    @Implementation
    protected void copyTo(Bitmap bitmap) {
        if (pixels != null) {
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
