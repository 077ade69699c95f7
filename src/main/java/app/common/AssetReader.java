/*
 * Copies an asset's bytes into memory in 8 KB chunks and decodes them as UTF-8 text.
 */
package app.common;

import android.content.Context;

import com.belrazo.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads text files shipped in the app's assets. */
public final class AssetReader {

    private static final String TAG = "AssetReader";

    private AssetReader() {
    }

    /** The asset's text (UTF-8), or "" when it cannot be read. */
    public static String readAsset(Context context, String assetName) {
        // Try-with-resources closes the stream on every path.
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Stops at end of stream (-1) and also on a read of zero bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "readAsset: cannot read {}", assetName, e);
            return "";
        }
    }
}
