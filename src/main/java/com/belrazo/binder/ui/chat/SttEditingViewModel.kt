/*
 * Carries what a host sets for SttEditingDialog: the mention adapter, the initial text, and
 * callbacks for edits, sending and back.
 */
package com.belrazo.binder.ui.chat

import androidx.lifecycle.ViewModel
import app.mention.MentionListAdapter

class SttEditingViewModel: ViewModel() {
    var sttRecognizer: MentionListAdapter<*>? = null
    var hint: String? = null
    var onTextChanged: ((CharSequence) -> Unit)? = null
    var onSend: ((text: String) -> Unit)? = null
    var onBack: ((text: CharSequence) -> Unit)? = null
}
