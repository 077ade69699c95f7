/*
 * Shows virtual background choices with a single selection: a "None" tile, a blur tile, and then
 * one tile for each image URI. Each bind draws a tile and marks it if it is selected. A click
 * moves the selection, reports the old and new positions to the MoveCallback, and redraws every
 * item.
 */
package com.belrazo.binder.ui.meet

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import theme.ThemeColors
import com.belrazo.mepsdk.R

class VirtualBackgroundAdapter(private val listener: MoveCallback) :
    RecyclerView.Adapter<VirtualBackgroundViewHolder>() {

    var backgrounds = emptyList<Uri>()
    /**
     * The adapter position of the chosen tile. It is 0, the None tile, until a click or a caller
     * changes it.
     */
    var selectedPosition = 0

    override fun getItemCount(): Int {
        // Images start at position 2. For example, three URIs give five items, and position 4
        // shows backgrounds[2].
        return backgrounds.size + 2
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: VirtualBackgroundViewHolder, position: Int) {
        holder.image.let { iv->
            if(iv.tag != position) {
                when (position) {
                    0 -> iv.setImageDrawable(
                        ColorDrawable(
                            ThemeColors.getViewColor(
                                iv,
                                R.attr.colorSurfaceInverse
                            )
                        )
                    )
                    1 -> iv.setImageResource(R.drawable.virtual_background_bigblur)
                    else -> iv.setImageURI(backgrounds[position - 2])
                }
                iv.tag = position
            }
        }
        holder.text.let { text ->
            if(text.tag != position) {
                // None uses inverse-surface text on its inverse-surface fill, Blur uses white text
                // on the blur image, and image tiles have no label.
                when (position) {
                    0 -> {
                        text.visibility = View.VISIBLE
                        text.setText(R.string.None)
                        text.setTextColor(
                            ThemeColors.getViewColor(
                                text,
                                R.attr.colorOnSurfaceInverse
                            )
                        )
                    }
                    1 -> {
                        text.visibility = View.VISIBLE
                        text.setText(R.string.Blur)
                        text.setTextColor(Color.WHITE)
                    }
                    else -> {
                        text.visibility = View.GONE
                    }
                }
                text.tag = position
            }
        }

        holder.selectedView.let { view ->
            view.visibility = if (selectedPosition == position) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }

        holder.itemView.setOnClickListener { view -> onItemClicked(position, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VirtualBackgroundViewHolder {
        return VirtualBackgroundViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_virtual_background, parent, false
            )
        )
    }

    /**
     * Clicking the tile that is already selected does nothing. Otherwise a full redraw updates
     * both the old and the new markers.
     */
    private fun onItemClicked(position: Int, view: View) {
        val current = selectedPosition
        if (current != position) {
            selectedPosition = position
            listener.onMove(current, position)
            notifyDataSetChanged()
        }
    }
}
