/*
 * One-row RecyclerView adapter for a status header. It inflates the header layout, sets the fixed
 * string resource as the title, and shows or hides the divider according to the constructor flag.
 */
package app.chat.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

internal class StatusHeaderAdapter(private val textResId: Int, private val showDivider: Boolean)
    : RecyclerView.Adapter<DividerTitleViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DividerTitleViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.mep_timeline_item_status_mode_header, parent, false)
        return DividerTitleViewHolder(view)
    }

    override fun onBindViewHolder(holder: DividerTitleViewHolder, position: Int) {
        holder.divider.visibility = if (showDivider) View.VISIBLE else View.GONE
        holder.title.setText(textResId)
    }

    override fun getItemCount(): Int {
        // The count is fixed at one, so this adapter always contributes exactly one header row.
        return 1
    }
}
