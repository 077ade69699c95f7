/*
 * Shows board properties read-only in a RecyclerView, one row per property with its name and
 * value; a null list shows no rows.
 */
package com.belrazo.binder.ui.properties

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R
import app.model.BoardProperty

class PropertyListAdapter(context: Context, properties: List<BoardProperty>?) :
    RecyclerView.Adapter<PropertyListAdapter.PropertyViewHolder>() {

    private val context: Context = context
    var properties: List<BoardProperty>? = properties
        set(props) {
            // Notifies a range as long as the old and new sizes added together: replacing 3
            // properties with 5 notifies positions 0 to 7.
            val count = (field?.size ?: 0) + (props?.size ?: 0)
            field = props
            notifyItemRangeChanged(0, count)
        }

    override fun getItemCount(): Int {
        return properties?.size ?: 0
    }

    override fun onBindViewHolder(holder: PropertyViewHolder, position: Int) {
        // position comes from getItemCount, so get stays in range, and a null list produces no
        // positions.
        val property = properties?.get(position)
        holder.bind(property)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PropertyViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.list_item_board_property, parent, false)
        return PropertyViewHolder(view)
    }

    inner class PropertyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tv_prop_name)
        private val valueView: TextView = itemView.findViewById(R.id.tv_prop_value)

        fun bind(property: BoardProperty?) {
            nameView.text = property?.name ?: ""
            // A null property or empty value shows "-" so the value cell is not blank, and a null
            // name shows an empty label.
            if (property == null || TextUtils.isEmpty(property.value)) {
                valueView.text = "-"
            } else {
                valueView.text = property.value
            }
        }
    }
}
