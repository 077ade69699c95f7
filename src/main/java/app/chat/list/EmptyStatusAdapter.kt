/*
 * RecyclerView adapter that always shows exactly one empty-state row. setContent stores a title
 * id, a subtitle id and two optional click listeners. Nothing is redrawn by setContent itself: the
 * stored values reach the view on the next bind. onBindViewHolder hides the subtitle and each
 * button whenever their value is missing.
 */
package app.chat.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

class EmptyStatusAdapter (): RecyclerView.Adapter<EmptyStatusViewHolder>() {

    /**
     * Stays 0 until setContent is called, and bind passes it to setText as is.
     */
    private var titleResId = 0
    private var subtitleResId = 0
    private var clearClickListener: View.OnClickListener? = null
    private var createWorkspaceClickListener: View.OnClickListener? = null

    override fun getItemCount(): Int {
        // One row even before setContent has been called.
        return 1
    }

    override fun onBindViewHolder(holder: EmptyStatusViewHolder, position: Int) {
        holder.title.setText(titleResId)
        // A subtitle id of zero or below hides the subtitle instead of being passed to setText.
        if (subtitleResId <= 0) {
            holder.subtitle.visibility = View.GONE
        } else {
            holder.subtitle.visibility = View.VISIBLE
            holder.subtitle.setText(subtitleResId)
        }
        // The listener, null included, is set on every bind, so a recycled holder never keeps a
        // previous listener.
        holder.clearButton.setOnClickListener(clearClickListener)
        holder.clearButton.visibility =
            if (clearClickListener == null) View.GONE else View.VISIBLE
        holder.createWorkspaceButton.setOnClickListener(createWorkspaceClickListener)
        holder.createWorkspaceButton.visibility =
            if (createWorkspaceClickListener == null) View.GONE else View.VISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyStatusViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches item views itself.
        val itemView = inflater.inflate(R.layout.mep_timline_item_empty_status, parent, false)
        return EmptyStatusViewHolder(itemView)
    }

    fun setContent(
        titleResId: Int, subtitleResId: Int,
        onClearClickListener: View.OnClickListener?,
        onCreateWorkspaceClickListener: View.OnClickListener?
    ) {
        this.titleResId = titleResId
        this.subtitleResId = subtitleResId
        this.clearClickListener = onClearClickListener
        this.createWorkspaceClickListener = onCreateWorkspaceClickListener;
    }
}
