/*
 * Shows one image whose drawable depends on the tab type last stored in the shared manager.
 * onResume marks the placeholder visible and then refreshes the image, and onPause clears that
 * flag. onCreate must bind the lateinit view before onResume runs, because updatePlaceholderImage
 * writes to it.
 */
package com.belrazo.mepwl.embedding

import com.belrazo.mepwl.R
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.belrazo.mepsdk.profile.ProfileFragment
import com.belrazo.util.Log
import app.overview.OverviewHomeFragment

class MXActivityPlaceholder : AppCompatActivity() {
    private lateinit var ivPlaceholder: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate: $this")
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.mx_placeholder)
        ivPlaceholder = findViewById(R.id.iv_placeholder)
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: $this")
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        ActivityEmbeddingManager.getInstance().placeholderVisible = false
    }

    override fun onResume() {
        super.onResume()
        ActivityEmbeddingManager.getInstance().placeholderVisible = true
        updatePlaceholderImage()
    }

    private fun updatePlaceholderImage() {
        val embeddingManager = ActivityEmbeddingManager.getInstance()
        Log.d(TAG, "updatePlaceholderImage: tab type is ${embeddingManager.currentTabType}")
        // Class objects are matched by equality, so only these exact fragment classes get their
        // own drawables. Null, subclasses and any other type fall back to the chat image.
        val imageRes = when (embeddingManager.currentTabType) {
            ProfileFragment::class.java -> R.drawable.ic_placeholder_profile
            OverviewHomeFragment::class.java -> R.drawable.ic_placeholder_overview
            else -> R.drawable.ic_placeholder_chat
        }
        ivPlaceholder.setImageResource(imageRes)
    }

    companion object {
        const val TAG = "MXActivityPlaceholder"
    }
}
