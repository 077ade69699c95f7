package com.belrazo.binder.ui.flowlibrary

import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned

/**
 * Keeps the line breaks of the workspace description (AddDetailsFragment) as single '\n': a
 * pasted "\r\n" or '\r' break becomes '\n', so the description is stored and shown with the line
 * breaks its writer sees. Text without '\r' is accepted as it is (null); variable pills are kept.
 */
internal class DescriptionInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        if ((start until end).none { source[it] == '\r' }) {
            return null
        }
        val text = SpannableStringBuilder(source, start, end)
        var i = text.length - 1
        while (i >= 0) {
            if (text[i] == '\r') {
                if (i + 1 < text.length && text[i + 1] == '\n') {
                    text.delete(i, i + 1)
                } else {
                    text.replace(i, i + 1, "\n")
                }
            }
            i--
        }
        return text
    }
}
