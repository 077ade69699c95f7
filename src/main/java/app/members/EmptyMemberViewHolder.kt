/*
 * Holds the row view inflated from the empty-member layout; it has no fields and no binding logic.
 */
package app.members

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.belrazo.mepsdk.R

class EmptyMemberViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_workspace_member_table_empty_member, parent, false)
    )
