/*
 * Holds one tile's image, label and selection marker, found once per holder for
 * VirtualBackgroundAdapter to update.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.belrazo.mepsdk.R

class VirtualBackgroundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val image = itemView.findViewById<ShapeableImageView>(R.id.vvb_image)
    val text = itemView.findViewById<TextView>(R.id.vvb_text)
    val selectedView = itemView.findViewById<View>(R.id.vvb_selected)

}
