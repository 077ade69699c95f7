/*
 * Prepares the virtual background resources for a meeting screen. It makes sure the image and
 * library folders exist, removes the library file left in other subfolders, downloads any missing
 * background images and a zipped native library from the server domain, unzips the library, and
 * then fills a list of file URIs. Progress goes out through an integer LiveData: 1 when init
 * starts, 2 while downloading, 3 on success and 4 on any failure. A "loading" marker file is
 * created before downloading and deleted only on success, so an interrupted run makes the next run
 * delete and refetch everything.
 */
package com.belrazo.binder.ui.meet

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.core2.ApplicationDelegate
import com.belrazo.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VirtualBackgroundsViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private val TAG = VirtualBackgroundsViewModel::class.java.simpleName
    }

    private val uris = ArrayList<Uri>(16)
    private var position = 0
    private val progress = MutableLiveData<Int>()
    private var initJob: Job? = null

    /**
     * Skips the images and lib folders by name. In every other subdirectory that holds
     * libmxmetalnet.so, it deletes that file and then the folder if nothing is left. Plain files
     * and folders without the library are kept.
     */
    private fun cleanStaleVvbFiles(ctx: Context) {
        ctx.vvbFolder.listFiles()?.forEach {
            if (it.name == ctx.imagesFolder.name ||
                it.name == ctx.libFolder.name
            ) return@forEach

            if (!it.isFile) {
                val libFile = File(it, "libmxmetalnet.so")
                if (libFile.exists()) {
                    Log.d(TAG, "clean VVB folder: file ${it.name}/${libFile.name} is deleted")
                    val isDeleted = libFile.delete()
                    Log.d(TAG, "libFile isDeleted = $isDeleted")
                } else {
                    return@forEach
                }

                // listFiles() gives null on an I/O error, and isNullOrEmpty counts that as empty.
                // In that case the delete is tried and just returns false if the folder still has
                // content.
                if (it.listFiles().isNullOrEmpty()) {
                    Log.d(TAG, "clean VVB folder: folder ${it.name} is deleted")
                    val isDeleted = it.delete()
                    Log.d(TAG, "file is deleted = $isDeleted")
                }
            }
        }
    }

    /**
     * Returns false instead of throwing. On any failure the partly written file is deleted, so a
     * later run sees it as missing and fetches it again.
     */
    private suspend fun download(url: String, file: File): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            Log.d(TAG, "start to download $url to ${file.name}")
            URL(url).openStream().use { input ->
                FileOutputStream(file).use { os ->
                    input.copyTo(os)
                }
            }
            Log.d(TAG, "$url downloaded successfully")
            true
        } catch (e: Exception) {
            if (file.exists()) {
                val isDeleted = file.delete()
                Log.d(TAG, "file is deleted = $isDeleted")
            }
            Log.d(TAG, "$url downloaded failed", e)
            false
        }
    }

    private suspend fun unzip(srcFile: File, destFolder: File): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            Log.d(TAG, "start to unzip ${srcFile.name}")
            // The trailing separator makes the prefix check reject sibling folders whose names
            // only start with the destination name, such as "lib2" against "lib".
            val destPrefix = destFolder.canonicalPath + File.separator
            ZipInputStream(FileInputStream(srcFile)).use { zis ->
                var zipEntry = zis.nextEntry
                while (zipEntry != null) {
                    val newFile = File(destFolder, zipEntry.name)
                    // An entry whose name resolves outside destFolder, for example through "..",
                    // aborts the whole extraction, and unzip returns false.
                    if (!newFile.canonicalPath.startsWith(destPrefix)) {
                        throw IOException("Entry is outside of the target folder: ${zipEntry.name}")
                    }
                    FileOutputStream(newFile).use { fos ->
                        zis.buffered(8192).copyTo(fos)
                    }
                    zipEntry = zis.nextEntry
                }
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "${srcFile.path} unzipped failed", e)
            false
        }
    }

    private suspend fun initResources() {
        val ctx: Application = getApplication()
        // The first two selections are skipped and the rest are image file names. With five
        // selections, three images are checked.
        val fileNames = VirtualBackgroundManager.selections.let { it.subList(2, it.size) }
        val libFile = File(ctx.libFolder, "libmxmetalnet.so")
        val libZipFile = File(ctx.libFolder, "libmxmetalnet.so.zip")

        // make sure the folders are ready
        if (!ctx.imagesFolder.exists()) {
            ctx.imagesFolder.mkdirs()
        }
        if (!ctx.libFolder.exists()) {
            ctx.libFolder.mkdirs()
        }

        // clean the stale files
        cleanStaleVvbFiles(ctx)

        val loadingFile = File(ctx.libFolder, "loading")
        // The marker means an earlier run stopped partway, so existing images and the library may
        // be incomplete. They are all deleted before the existence checks below.
        if (loadingFile.exists()) {
            val needRemoveFiles = ArrayList<File>()
            needRemoveFiles.addAll(fileNames.map { File(ctx.imagesFolder, it) })
            needRemoveFiles.add(libZipFile)
            needRemoveFiles.add(libFile)
            needRemoveFiles.forEach {
                if (it.exists()) {
                    val ret = it.delete()
                    Log.d(TAG, "old file ${it.path} is deleted. isDeleted=$ret")
                }
            }
        }

        val files = ArrayList<Pair<String, File>>()
        val serverDomain = ApplicationDelegate.getInstance().getDomain() + "/client/native/AndroidVVB"

        //get images first
        for (name in fileNames) {
            val file = File(ctx.imagesFolder, name)
            if (!file.exists()) {
                files.add(Pair("$serverDomain/virtualbackground/$name", file))
            }
        }

        // Only the zip is fetched when the .so is absent. The .so itself comes from the unzip
        // step.
        if (!libFile.exists()) {
            files.add(Pair("$serverDomain/8.9.1/libmxmetalnet.so.zip", libZipFile))
        }

        if (files.isNotEmpty()) {
            if (!loadingFile.exists()) {
                withContext(Dispatchers.IO) {
                    loadingFile.createNewFile()
                }
            }

            progress.postValue(2)

            // Downloads run in order. The first failure posts 4 and returns, leaving the marker in
            // place so the next init clears the partial results.
            for ((url, file) in files) {
                if (!download(url, file)) {
                    progress.postValue(4)
                    return
                }
            }

            if (libZipFile.exists() && !libFile.exists()) {
                val ret = unzip(libZipFile, ctx.libFolder)
                // The zip is deleted whether or not extraction worked. On failure, any partly
                // extracted .so is removed as well.
                val isDeleted = libZipFile.delete()
                Log.d(TAG, "libZipFile isDeleted=$isDeleted")
                if (!ret) {
                    progress.postValue(4)
                    if (libFile.exists()) {
                        val isDeleted = libFile.delete()
                        Log.d(TAG, "libFile isDeleted=$isDeleted")
                    }
                    return
                }

                // Extraction can succeed without producing a file by this exact name.
                if (!libFile.exists()) {
                    progress.postValue(4)
                    return
                }
            }
        }

        // initialize
        fileNames.forEach {
            // This is reached only when every file is present, so a URI is built for each name,
            // whether it was downloaded now or earlier.
            uris.add(Uri.parse("file://" + File(ctx.imagesFolder, it).path))
        }

        if (loadingFile.exists()) {
            val isDeleted = loadingFile.delete()
            Log.d(TAG, "flagFile isDeleted = $isDeleted")
        }
        progress.postValue(3)
    }

    /**
     * Returns the live list. It is cleared when init starts and filled only after initResources
     * succeeds.
     */
    fun getUris(): ArrayList<Uri> {
        return uris
    }

    fun getProgress(): MutableLiveData<Int> {
        return progress
    }

    fun getPosition(): Int {
        return position
    }

    fun init() {
        // Repeated calls are ignored while a job runs. A call made after the job finishes clears
        // the URIs and runs again, skipping files that already exist.
        if (initJob?.isActive == true) return
        // setValue must run on the main thread. The later updates use postValue because they come
        // from the coroutine.
        progress.value = 1
        uris.clear()
        initJob = viewModelScope.launch {
            setPosition(VirtualBackgroundManager.getSelectionIndex(getApplication()))
            initResources()
        }
    }

    /**
     * Delegates to the manager only. The cached position field is not changed here.
     */
    fun selectBackground(position: Int) {
        VirtualBackgroundManager.selectBackground(getApplication(), position)
    }

    fun setPosition(position: Int) {
        this.position = position
    }
}
