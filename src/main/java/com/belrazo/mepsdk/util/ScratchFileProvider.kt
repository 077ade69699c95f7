/*
 * Creates files with unique names under the cache directory's "scratchspace" folder and supplies
 * the authority string used to turn them into content URIs through FileProvider.
 */
package com.belrazo.mepsdk.util

import android.content.Context
import androidx.core.content.FileProvider
import app.core2.ApplicationDelegate
import java.io.File
import java.security.SecureRandom

class ScratchFileProvider : FileProvider() {

    companion object {
        val random = SecureRandom()

        fun getScratchDir(context: Context): File {
            return File(context.cacheDir, "scratchspace")
        }

        fun getAuthority(): String {
            return ApplicationDelegate.getAppId() + ".ScratchFileProvider"
        }

        fun createScratchFile(filename: String?, extension: String?): File {
            val context = ApplicationDelegate.getContext()
            // File(it).name removes any directory parts, so "a/b/report.pdf" becomes "report.pdf".
            val name = filename?.let { File(it).name }
            // With no usable name the file gets a random number plus the extension, for example
            // "12345.pdf".
            val f = if (name.isNullOrEmpty() || name == "." || name == "..") {
                Math.abs(random.nextLong()).toString() + "." + extension
            } else {
                // A usable name keeps its original form inside a random subfolder, for example
                // "12345/report.pdf".
                Math.abs(random.nextLong()).toString() + File.separator + name
            }
            // Only the parent folders are created here; the file itself is created later by the
            // caller.
            return File(getScratchDir(context), f).also { it.parentFile?.mkdirs() }
        }
    }
}
