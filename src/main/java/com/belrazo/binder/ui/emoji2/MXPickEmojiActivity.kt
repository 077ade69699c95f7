/*
 * Shows an emoji picker screen and returns the chosen emoji to the caller as an activity result.
 * Picking an emoji sets RESULT_OK with the emoji string under KEY_EMOJI and finishes. The
 * toolbar's navigation button finishes with RESULT_CANCELED and no data.
 */
package com.belrazo.binder.ui.emoji2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.emoji2.emojipicker.EmojiPickerView
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.mepsdk.R
import reaction.LocalRecentEmojiProvider
import app.image.ImePadding

class MXPickEmojiActivity : MXStackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mxpick_emoji)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // Back Click
        toolbar.setNavigationOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        ImePadding.padTopForIme(toolbar)

        val root = findViewById<View>(R.id.main)
        ImePadding.padBottomForIme(root)

        val emojiPickerView = findViewById<View>(R.id.emoji_picker) as EmojiPickerView
        emojiPickerView.emojiGridColumns = 8
        emojiPickerView.setRecentEmojiProvider(LocalRecentEmojiProvider(this))
        // Each pick finishes the screen at once, so at most one emoji is returned per launch.
        emojiPickerView.setOnEmojiPickedListener { emojiViewItem ->
            setResult(Activity.RESULT_OK, Intent().putExtra(KEY_EMOJI, emojiViewItem.emoji))
            finish()
        }
    }

    companion object {
        /**
         * Callers read the picked emoji from the result intent under this key.
         */
        const val KEY_EMOJI = "output_emoji"
    }
}
