package com.belrazo.binder.ui.flowlibrary

import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned

/**
 * Keeps the workspace title (AddDetailsFragment's topic field) on one line: a line break typed or
 * pasted into it becomes a space. Text without line breaks is accepted as it is (null); the
 * variable pills of the title (DdrUtil spans) are kept.
 */
internal class TopicInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        if ((start until end).none { source[it] == '\n' || source[it] == '\r' }) {
            return null
        }
        val text = SpannableStringBuilder(source, start, end)
        for (i in 0 until text.length) {
            if (text[i] == '\n' || text[i] == '\r') {
                text.replace(i, i + 1, " ")
            }
        }
        return text
    }
}
