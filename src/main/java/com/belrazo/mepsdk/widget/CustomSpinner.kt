/*
 * Routes the drop-down of a Material auto-complete field to an outside delegate: showDropDown and
 * isPopupShowing only consult delegate, so with none set nothing opens and the popup always reads
 * as closed.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.belrazo.util.Log

class CustomSpinner(context: Context, attributeSet: AttributeSet?) :
    MaterialAutoCompleteTextView(
        context,
        attributeSet,
    ) {
    interface PopupDelegate {
        fun isShowing(): Boolean
        fun showPopup()
    }

    var delegate: PopupDelegate? = null

    override fun isPopupShowing(): Boolean {
        return delegate?.isShowing() ?: false
    }

    override fun showDropDown() {
        Log.d("CustomSpinner", "showDropDown: ")
        delegate?.showPopup()
    }
}
