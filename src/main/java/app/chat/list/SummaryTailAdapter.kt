/*
 * Adapter that always shows exactly one item, the summary tail, inflated from its own layout and
 * left unbound because it holds no data.
 */
package app.chat.list

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.belrazo.mepsdk.R

class SummaryTailAdapter : RecyclerView.Adapter<SummaryTailViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryTailViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        val view = inflater.inflate(R.layout.mep_timeline_item_summary_tail, parent, false)
        return SummaryTailViewHolder(view)
    }

    override fun onBindViewHolder(holder: SummaryTailViewHolder, position: Int) {
        // Nothing to bind for the tail item
    }

    override fun getItemCount(): Int {
        return 1
    }
}
