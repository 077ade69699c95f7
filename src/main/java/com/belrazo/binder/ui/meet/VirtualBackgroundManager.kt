/*
 * Keeps the user's video background choice as one of the names in selections, stored per user in
 * SharedPreferences. selectBackground writes the choice and applies it at once when a meet has a
 * video provider. applyBackground first points the provider at the library under libFolder, then
 * maps the stored name to None, BigBlur or an image file under imagesFolder.
 */
package com.belrazo.binder.ui.meet

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import app.binder.MyProfileInteractorImpl
import com.belrazo.mxvideo.AVProvider
import com.belrazo.util.Log
import java.io.File

object VirtualBackgroundManager {
    private val TAG = VirtualBackgroundManager::class.java.simpleName

    private fun getPrefs(ctx: Context): SharedPreferences {
        // The preferences file name includes the current user id, so each user on the device keeps
        // a separate choice.
        return ctx.getSharedPreferences("user_cfg_" + MyProfileInteractorImpl.getInstance().permissions.userId, Context.MODE_PRIVATE)
    }

    /**
     * Entries 0 and 1 are modes, and the rest are file names under imagesFolder. Callers pass and
     * receive positions in this list, so reordering it changes what an index means.
     */
    val selections: ArrayList<String> = arrayListOf(
        "None",
        "BigBlur",
        "virtual-background-1.jpg",
        "virtual-background-2.jpg",
        "virtual-background-3.jpg",
        "virtual-background-4.jpg",
        "virtual-background-5.jpg",
        "virtual-background-6.jpg",
        "virtual-background-7.jpg"
    )

    @JvmStatic
    fun getSelectionIndex(ctx: Context): Int {
        // An unknown stored name gives indexOf -1, which is mapped to 0. For example,
        // "virtual-background-9.jpg" yields 0, meaning "None".
        selections.indexOf(readSelection(ctx)).apply {
            return if (this < 0) 0 else this
        }
    }

    @JvmStatic
    fun isVirtualBackgroundEnabled(ctx: Context): Boolean {
        // Any index above 0 counts as enabled, so blur and every image do. The device must also
        // report support.
        return getSelectionIndex(ctx) > 0 && canSupportVirtualBackground2(ctx)
    }

    private fun readSelection(ctx: Context): String {
        // When nothing has been stored yet, the default "None" is returned.
        return getPrefs(ctx).getString("vvb", selections[0]).apply {
            Log.d(TAG, "read selection: $this")
        }!!
    }

    private fun writeSelection(ctx: Context, name: String) {
        val prefs = getPrefs(ctx)
        prefs.edit().let {
            it.putString("vvb", name)
            // apply() updates the in-memory preferences at once, so the readSelection inside a
            // following applyBackground already sees the new name.
            it.apply()
        }

        Log.d(TAG, "write selection: $name")
    }

    @JvmStatic
    fun canSupportVirtualBackground2(ctx: Context): Boolean {
        // Get the status of video virtual background support.
        val canSupport = AVProvider.getInstance(ctx, null).canSupportVirtualBackground()
        // With no active meet video provider, the AVProvider obtained just for this query is
        // released again.
        val videoProvider = LiveMeetManager.getInstance().videoProvider
        if (videoProvider != null) {
            Log.d(TAG, "canSupportVideoVirtualBackground(session): {}", canSupport)
        } else {
            // Release the AVProvider if we are not in meet session.
            AVProvider.releaseInstance()
            Log.d(TAG, "canSupportVideoVirtualBackground(out of session): {}", canSupport)
        }

        return canSupport
    }

    fun selectBackground(ctx: Context, index: Int) {
        // Out-of-range indices fall back to "None". For example, -1 or 9 (with nine entries) both
        // store "None".
        val sel = if (index in 0 until selections.size) {
            selections[index]
        } else {
            selections[0]
        }
        writeSelection(ctx,sel)

        // Outside a meet, the choice is only saved, to be applied when applyBackground is later
        // called with a provider.
        val videoProvider = LiveMeetManager.getInstance().videoProvider
        if (videoProvider != null) {
            applyBackground(ctx, videoProvider.avProvider)
        }
    }

    @JvmStatic
    fun applyBackground(ctx: Context, provider: AVProvider) {
        val file = File(ctx.libFolder, "libmxmetalnet.so")
        // If the library file is missing, the method returns before reading the selection, so
        // nothing is set on the provider, not even "None".
        if (file.exists()) {
            provider.setVVBSoPath(file.path)
            Log.d(TAG, "setLibPath: ${file.path}")
        } else {
            Log.w(TAG, "setLibPath failed: file[${file.path}] does not exist")
            return
        }

        val sel = readSelection(ctx)
        if (sel == selections[0]) {
            provider.setBackgroundBitmap(null, AVProvider.VideoVBType.None)
            Log.d(TAG, "setImage: None")
        } else if (sel == selections[1]) {
            provider.setBackgroundBitmap(null, AVProvider.VideoVBType.BigBlur)
            Log.d(TAG, "setImage: Blur")
        } else {
            // A stored name not found in selections resets the provider to None. A listed image
            // whose file is absent is only logged, and the provider keeps its previous background.
            if (selections.contains(sel)) {
                val imageFile = File(ctx.imagesFolder, sel)
                if (imageFile.exists()) {
                    Uri.parse("file://${imageFile.path}").let {
                        provider.setBackgroundBitmap(it, AVProvider.VideoVBType.Image)
                        Log.d(TAG, "setImage: $it")
                    }
                } else {
                    Log.d(TAG, "setImage failed: file[${imageFile.path}] does not exist")
                }
            } else {
                provider.setBackgroundBitmap(null, AVProvider.VideoVBType.None)
                Log.d(TAG, "setImage: None")
            }
        }
    }
}
