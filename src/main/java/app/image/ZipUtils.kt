/*
 * Writes the given files into a single zip archive. Each entry is named by its file name alone, so
 * directory paths are not kept.
 */
package app.image

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtils {

    @JvmStatic
    fun zipFiles(srcFiles: Array<File>, zipFile: File?) {
        try {
            ZipOutputStream(FileOutputStream(zipFile)).use { zip ->
                val buffer = ByteArray(16384)
                for (srcFile in srcFiles) {
                    zip.putNextEntry(ZipEntry(srcFile.name))
                    FileInputStream(srcFile).use { input ->
                        var read: Int
                        while (input.read(buffer).also { read = it } > 0) {
                            zip.write(buffer, 0, read)
                        }
                    }
                }
                zip.closeEntry()
            }
        } catch (e: Exception) {
            // Failures are printed and swallowed, so the method returns normally and may leave a
            // partly written archive.
            e.printStackTrace()
        }
    }
}
