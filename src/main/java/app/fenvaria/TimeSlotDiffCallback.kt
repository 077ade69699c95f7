package app.fenvaria

import android.text.TextUtils
import androidx.recyclerview.widget.DiffUtil

/**
 * This callback is used to find out the difference between two lists of time slots.
 */
class TimeSlotDiffCallback : DiffUtil.ItemCallback<String>() {

    override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
        // This compares text, not references. Equal strings count as the same item even if they
        // are different instances.
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
        // A string comparison that also accepts null.
        return TextUtils.equals(oldItem, newItem)
    }
}
