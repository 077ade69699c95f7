package app.fenvaria

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import theme.ThemeColors
import com.google.android.material.card.MaterialCardView
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R

class TimeSlotAdapter : RecyclerView.Adapter<TimeSlotAdapter.TimeSlotViewHolder>() {
    private val diffCallback = TimeSlotDiffCallback()
    /**
     * The diff runs off the main thread. getItemCount reports the differ's current list, not
     * availability.slots.
     */
    private val differ = AsyncListDiffer(this, diffCallback)

    /**
     * Kept apart from the differ's list. bind reads each slot from the differ's list by position.
     */
    private var availability: MrAvailability? = null
    var selectionListener: SelectionTracker<String>? = null

    /**
     * If this adapter is selectable.
     */
    var selectable: Boolean = true

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    fun getDiffer(): AsyncListDiffer<String> {
        return differ
    }

    override fun onBindViewHolder(holder: TimeSlotViewHolder, position: Int) {
        // position indexes the differ's current list, the same list getItemCount reports.
        holder.bind(availability, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeSlotViewHolder {
        val itemLayout = R.layout.mr_time_slot_list_item
        val view =
            LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
        return TimeSlotViewHolder(view)
    }

    /**
     * A null value keeps the previously submitted list on screen.
     */
    fun setAvailability(value: MrAvailability?) {
        availability = value
        availability?.let {
            // If the availability is selected, show all time slots.
            // Otherwise, only show the first 10 items
            if (!it.selected && it.slots.size > 10) {
                // subList is a view over slots, not a copy.
                differ.submitList(it.slots.subList(0, 10))
            } else {
                differ.submitList(it.slots)
            }
        }

    }

    inner class TimeSlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private val iconView: ImageView = itemView.findViewById(R.id.icon)
        /**
         * Clicks do nothing until bind has set a slot for this holder.
         */
        private var selectedSlot: String? = null

        init {
            itemView.setOnClickListener {
                if (selectable && selectedSlot != null) {
                    selectionListener?.select(selectedSlot!!)
                    // Rebinds only this row so its icon and stroke show the new selection.
                    notifyItemChanged(this@TimeSlotViewHolder.bindingAdapterPosition)
                }
            }
        }

        fun bind(availability: MrAvailability?, position: Int) {
            // position must be within the differ's current list. With a null availability, the slot
            // becomes null and the views keep their old content.
            selectedSlot = if (availability != null) differ.currentList[position] else null
            selectedSlot?.let { slot ->
                itemView.tag = slot
                titleView.text = availability?.formatSlot(slot)

                // Show selected slot
                val selected = selectionListener?.isSelected(slot) ?: false
                // With no listener, every slot counts as not selected.
                if (selected) {
                    iconView.visibility = View.VISIBLE
                } else {
                    iconView.visibility = View.GONE
                }

                (itemView as MaterialCardView).run {
                    // The cast needs the item layout's root view to be a MaterialCardView.
                    if (selected) {
                        strokeWidth = UIDeviceHelper.dpToPx(context, 1f)
                        // set card background color as surface color
                        setCardBackgroundColor(ThemeColors.resolveColor(this, R.attr.colorSurface))
                    } else {
                        strokeWidth = 0
                        // set card background color as surfaceVariant color
                        setCardBackgroundColor(ThemeColors.resolveColor(this, R.attr.colorSurfaceVariant))
                    }
                }
            }

        }

        /**
         * Position and slot are read at call time, so the reference follows whatever this holder
         * is bound to later.
         */
        fun createSlotRef(): ItemDetailsLookup.ItemDetails<String> {
            return object : ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition(): Int {
                    return this@TimeSlotViewHolder.bindingAdapterPosition
                }

                override fun getSelectionKey(): String? {
                    return this@TimeSlotViewHolder.selectedSlot
                }
            }
        }
    }
}
