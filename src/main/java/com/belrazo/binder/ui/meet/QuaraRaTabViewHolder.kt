/*
 * Holds the views of one tab card, found once when the holder is built so QuaraRaTabAdapter can
 * set them on each bind.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.R

class QuaraRaTabViewHolder(parent: View) :
    RecyclerView.ViewHolder(parent) {

    val icon: ImageView = parent.findViewById(R.id.cb_tab_icon)
    val title: TextView = parent.findViewById(R.id.cb_tab_title)
    val subtitle: TextView = parent.findViewById(R.id.cb_tab_subtitle)
    val closeButton: ImageView = parent.findViewById(R.id.cb_tab_close)
    val card: MaterialCardView = parent.findViewById(R.id.cb_tab_card)

}
