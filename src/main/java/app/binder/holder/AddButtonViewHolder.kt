/*
 * Displays an add button and attaches the given click listener to it on each bind; clicking the
 * item itself does nothing.
 */
package app.binder.holder

import android.view.View
import com.belrazo.binder.ui.widget.BaseViewHolder as BaseItemViewHolder
import com.belrazo.mepsdk.R

/**
 * itemView must be non-null, since it is force-unwrapped when passed to the base class.
 */
class AddButtonViewHolder(itemView: View?, enableItemClick: Boolean, listener: View.OnClickListener) :
    BaseItemViewHolder(itemView!!, enableItemClick) {
    private var addButton: View? = null
    private var clickListener: View.OnClickListener

    init {
        this.addButton = itemView?.findViewById(R.id.iv_addbutton)
        this.clickListener = listener
    }

    override fun onItemClick(view: View?, position: Int) {
    }

    override fun onBindViewHolder(position: Int) {
        addButton?.setOnClickListener(this.clickListener)
    }
}
