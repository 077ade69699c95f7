package standin.shadows;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for RenderScript's YUV to RGB intrinsic (run by the device's RenderScript driver, which
 * the host does not have): converts the input allocation's NV21 bytes (a camera preview frame: the
 * Y plane, then interleaved V and U at half resolution) into the output allocation's RGBA pixels,
 * with the intrinsic's BT.601 integer formula.
 */
@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowScriptIntrinsicYuvToRGB {

    private Allocation input;

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        byte[] nv21 = ((ShadowAllocation) Shadow.extract(input)).bytes;
        int width = aout.getType().getX();
        int height = aout.getType().getY();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                int luma = (nv21[y * width + x] & 0xff) - 16;
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp((luma * 298 + v * 409 + 128) >> 8);
                int g = clamp((luma * 298 - u * 100 - v * 208 + 128) >> 8);
                int b = clamp((luma * 298 + u * 516 + 128) >> 8);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        ((ShadowAllocation) Shadow.extract(aout)).pixels = pixels;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
