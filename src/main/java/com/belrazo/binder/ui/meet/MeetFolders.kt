/*
 * Gives each Context extension properties for the VVB folders: "vvb" under filesDir, with "images"
 * and "8.9.1" inside it. These only build paths and create no directories.
 */
package com.belrazo.binder.ui.meet

import android.content.Context
import java.io.File

/*
 * The folders here are used for resources of VVB.
 */
private fun vvbFolder(context: Context): File {
    return File(context.filesDir, "vvb")
}

private fun imagesFolder(context: Context): File {
    return File(vvbFolder(context), "images")
}

private fun libFolder(context: Context): File {
    return File(vvbFolder(context), "8.9.1")
}

val Context.vvbFolder: File
    get() = vvbFolder(this)

val Context.imagesFolder: File
    get() = imagesFolder(this)

val Context.libFolder: File
    get() = libFolder(this)
