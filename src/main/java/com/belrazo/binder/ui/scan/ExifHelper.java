/*
 * Builds an Android ExifInterface from an input stream and passes any IOException on to the
 * caller.
 */
package com.belrazo.binder.ui.scan;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final class ExifHelper {
    public static ExifInterface createExif(InputStream inStream) throws IOException {
        return new ExifInterface(inStream);
    }
}
