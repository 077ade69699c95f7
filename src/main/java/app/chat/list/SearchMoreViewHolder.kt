/*
 * Holds the search-more button and its progress indicator, which the adapter shows one at a time.
 */
package app.chat.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

internal class SearchMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val searchMoreButton: View = itemView.findViewById(R.id.btn_search_more)
    val progressView: View = itemView.findViewById(R.id.cpi_search_more)
}
