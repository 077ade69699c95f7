/*
 * Bridges a WebView file-chooser request to an Android chooser and passes the chosen files back to
 * the page. openChooser stores the page's callback, deletes earlier capture files and launches a
 * chooser that combines the page's picker intent with photo, video and sound-recording intents.
 * handleResult must then be given the launcher's result; it answers the stored callback and drops
 * it.
 */
package com.belrazo.mepsdk.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.Audio
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

import com.belrazo.util.Log

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher

import app.image.CameraIntents
import app.image.MediaCapture

class WebFileChooser(private val launcher: ActivityResultLauncher<Intent>) {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Both capture files are created once per instance and reused by every launch, so their
     * existence after a successful result is the only sign that the camera captured something.
     */
    private val photoFile = MediaCapture.createImageFile("browser_picture")
    private val videoFile = MediaCapture.createVideoFile("browser_video")

    private fun createRecordSoundIntent(): Intent {
        return Intent(Audio.Media.RECORD_SOUND_ACTION)
    }

    fun clear() {
        Log.d("WebFileChooserImpl", "clear: ")
        if (photoFile.exists()) {
            Log.d("WebFileChooserImpl", "clear: photoFile is delete? {}", photoFile.delete())
        }
        if (videoFile.exists()) {
            Log.d("WebFileChooserImpl", "clear: videoFile is delete? {}", videoFile.delete())
        }
        filePathCallback = null
    }

    /**
     * @param filePathCallback The [ValueCallback] to invoke with the selected file path.
     * @param fileChooserParams Describes the mode of file chooser to be opened, and options to affect how file chooser looks.
     */
    fun openChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        // Deleting the capture files before launching means any file found later in handleResult
        // was written during this launch.
        clear()
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        // Falls back to an empty Intent when the page gave no params or they yielded no intent, so
        // the chooser still offers the capture options.
        var intent = fileChooserParams?.createIntent()
        if (intent == null) {
            intent = Intent()
        }
        val aimIntent = arrayOf<Intent>(
            CameraIntents.createCameraIntentForFile(photoFile),
            CameraIntents.createVideoIntent(videoFile),
            createRecordSoundIntent()
        )
        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, intent)
            putExtra(Intent.EXTRA_INITIAL_INTENTS, aimIntent)
        }
        launcher.launch(chooser)
    }

    fun handleResult(result: ActivityResult?) {
        Log.d("WebFileChooserImpl", "doPickFile: $result")
        if (result == null) {
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            filePathCallback?.onReceiveValue(null)
        } else if (result.resultCode == Activity.RESULT_OK) {
            // A captured photo takes precedence over content returned by the picker
            if (photoFile.exists() && filePathCallback != null) {
                filePathCallback?.onReceiveValue(arrayOf(Uri.fromFile(photoFile)))
            } else if (videoFile.exists() && filePathCallback != null) {
                filePathCallback?.onReceiveValue(arrayOf(Uri.fromFile(videoFile)))
            } else if (result.data != null && filePathCallback != null) {
                val clip = result.data?.clipData
                val uri = result.data?.data
                // A multi-select result fills clipData, so three picked items give a three-element
                // array. A single pick sets only data. With neither, the page receives null.
                val uris = when {
                    clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                    uri != null -> arrayOf(uri)
                    else -> null
                }
                filePathCallback?.onReceiveValue(uris)
            }
        }
        // Dropped whatever the outcome, so a later result cannot answer the same page request
        // twice.
        filePathCallback = null
    }

}
