/*
 * Creates a new picture-in-picture parameters builder on each call.
 */
package app.media2;

import android.app.PictureInPictureParams;

public final class PipParamsFactory {

    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
