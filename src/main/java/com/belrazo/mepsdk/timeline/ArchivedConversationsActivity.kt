/*
 * Shows the archived-conversations layout; the activity only inflates it.
 */
package com.belrazo.mepsdk.timeline

import android.os.Bundle
import app.mvp.MxActivity
import com.belrazo.mepsdk.R

class ArchivedConversationsActivity : MxActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archived_conversations)
    }

}
