/*
 * Copies the content behind outside URIs into scratch files and returns content URIs for the
 * copies. persistToScratchSpace reads the file name and MIME extension, and it opens an input
 * stream only for the android.resource, content and file schemes. It then creates the scratch file
 * through ScratchFileProvider and copies the bytes with copyToUri. persistAll runs the same steps
 * over a list and leaves out every URI that fails.
 */
package com.belrazo.mepsdk.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.core.content.FileProvider
import app.core2.ApplicationDelegate
import app.util2.UriFileUtils
import com.belrazo.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object UriUtil {

    /**
     * Returns targetUri even when openOutputStream returns null and nothing is copied, and returns
     * null only if an exception is thrown.
     */
    private fun copyToUri(context: Context, inputStream: InputStream, targetUri: Uri): Uri? {
        val cr = context.contentResolver
        var os: OutputStream? = null
        try {
            os = cr.openOutputStream(targetUri)
            if (os != null) {
                copyStream(inputStream, os)
            }
        } catch (e: Exception) {
            Log.e("UriUtil", "Error while copying content ", e)
            return null
        } finally {
            os?.flush()
            os?.close()
        }
        return targetUri
    }

    @Throws(IOException::class)
    private fun copyStream(from: InputStream, to: OutputStream): Long {
        var total: Long = 0
        val buffer = ByteArray(1024 * 4)
        var len: Int
        while (from.read(buffer).also { len = it } != -1) {
            to.write(buffer, 0, len)
            total += len.toLong()
        }
        return total
    }

    private fun createFile(file: File?): Boolean {
        try {
            val parent = file?.parentFile
            // Infix `or` evaluates both sides, so mkdirs runs even when the parent already exists,
            // and the result is still true because exists() is true.
            if (parent != null && (parent.exists() or parent.mkdirs())) {
                // Returns true if the file already existed or was just created; a null file, a
                // null parent, a failed mkdirs or an IOException all give false.
                return file!!.exists() or file.createNewFile()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Return true if the content uri can be copied into our content provider.
     */
    private fun isCopyableUri(uri: Uri): Boolean {
        val scheme = uri.scheme
        return TextUtils.equals(scheme, ContentResolver.SCHEME_ANDROID_RESOURCE) ||
                TextUtils.equals(scheme, ContentResolver.SCHEME_CONTENT) ||
                TextUtils.equals(scheme, ContentResolver.SCHEME_FILE)
    }

    @JvmStatic
    fun persistToScratchSpace(sourceUri: Uri?): Uri? {
        Log.d("UriUtil", "persistContentToScratchSpace() sourceUri=$sourceUri")
        var contentUri: Uri? = null
        // A null source returns before the application context is used.
        if (sourceUri == null) {
            return null
        }

        val context = ApplicationDelegate.getContext()
        val filename = UriFileUtils.getFileName(context, sourceUri)
        var inputStream: InputStream? = null

        try {
            // Any other scheme leaves inputStream null, which makes the method return null.
            inputStream = if (isCopyableUri(sourceUri)) {
                context.contentResolver.openInputStream(sourceUri)
            } else {
                null
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        val extension = UriFileUtils.getMimeExtension(context, sourceUri)
        val scratchFile = ScratchFileProvider.createScratchFile(filename, extension)

        Log.d("UriUtil", "persistContentToScratchSpace() file=$scratchFile, extension=$extension")
        if (createFile(scratchFile) && inputStream != null) {
            // The four-argument getUriForFile gives the URI the original file name as its display
            // name.
            val scratchUri = FileProvider.getUriForFile(
                context,
                ScratchFileProvider.getAuthority(),
                scratchFile,
                filename
            )
            // contentUri is set from the copy result, so a failed copy returns null.
            contentUri = copyToUri(context, inputStream, scratchUri)
        }
        // copyToUri does not close the input, so it is closed here whether or not the copy ran.
        inputStream?.close()
        Log.i("UriUtil", "persistContentToScratchSpace(), return $contentUri")
        return contentUri
    }

    @JvmStatic
    fun persistAll(sourceUriList: List<Uri>): List<Uri> {
        val contentUriList = mutableListOf<Uri>()
        for (uri in sourceUriList) {
            // Failed URIs are left out, so the result can be shorter than the input and its
            // positions may not match.
            val contentUri = persistToScratchSpace(uri)
            if (contentUri != null) {
                contentUriList.add(contentUri)
            }
        }
        return contentUriList
    }
}
