package com.belrazo.util;

import org.apache.commons.io.FileUtils;

/**
 * File helpers of the SDK: Apache Commons IO's FileUtils (copyFile, moveFile, deleteQuietly,
 * forceDelete, sizeOf, readFileToString, write, openOutputStream, byteCountToDisplaySize...), whose
 * static members are all reachable through this class.
 */
public final class FileUtilsCompat extends FileUtils {

    private FileUtilsCompat() {
    }
}
