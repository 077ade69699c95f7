package app.actionitem

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

/**
 * Last row of the list. Its progress bar is visible only while loadMoreVisible is set.
 */
internal class LoadMoreViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    val progressBar: ProgressBar = itemView.findViewById(R.id.load_more_progress)
}
