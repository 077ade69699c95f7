/*
 * Shows a helper row with an optional title, subtitle and action link. Callers invoke bind with
 * whichever parts they need, and every argument left null hides its view. That way a recycled row
 * never shows text left over from an earlier binding. The action link can also be read back
 * through getActionView.
 */
package app.members

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.image.BinderUtil
import app.model.Board

import com.belrazo.mepsdk.R

class HelperViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_workspace_member_table_helper, parent, false)
    ) {

    private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    private val tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle)
    private val tvAction: TextView = itemView.findViewById(R.id.tv_action)

    /**
     * The subtitle is a string resource id, not text, so it goes through setText(Int).
     */
    fun bind(
        title: String? = null,
        subtitle: Int? = null,
        actionText: String? = null,
        onClickListener: View.OnClickListener? = null,
        binderObject: Board? = null
    ) {
        if (title == null) {
            tvTitle.visibility = View.GONE
        } else {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = title
        }

        if (subtitle == null) {
            tvSubtitle.visibility = View.GONE
        } else {
            tvSubtitle.visibility = View.VISIBLE
            tvSubtitle.setText(subtitle)
        }

        // The action is hidden when there is no text, or when a binder is given and its channel is
        // send-blocked; with no binder only the text is checked.
        if (actionText == null || (binderObject != null && BinderUtil.isChannelSendBlocked(binderObject))) {
            tvAction.visibility = View.GONE
        } else {
            tvAction.visibility = View.VISIBLE
            tvAction.text = actionText
            tvAction.setOnClickListener(onClickListener)
        }
    }

    /**
     * Returns the action TextView itself, so callers can change it after bind.
     */
    fun getActionView(): TextView {
        return tvAction
    }
}
