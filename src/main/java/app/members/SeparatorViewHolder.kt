/*
 * Inflates the fixed separator row that closes each member-table section; it binds no data.
 */
package app.members

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

internal class SeparatorViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater
        .from(parent.context)
        .inflate(R.layout.layout_workspace_member_table_separator, parent, false)
)
