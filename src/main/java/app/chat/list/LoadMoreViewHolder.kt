/*
 * Plain holder for the load-more row; it keeps no view references.
 */
package app.chat.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
