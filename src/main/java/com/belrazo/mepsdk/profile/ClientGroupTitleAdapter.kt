/*
 * Fills a RecyclerView with a title row at position 0, then either a single empty-state row or one
 * row per group role. getItemCount and getItemViewType both branch on whether roles is empty, and
 * that keeps the row layout consistent, so rows 1..n map to roles[position - 1]. setRoles replaces
 * and sorts the roles and then rebinds every row. The title's edit button reads the group's
 * distribution lists from MepCoreManager each time it binds and forwards clicks to the optional
 * ActionListener.
 */
package com.belrazo.mepsdk.profile

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.collab.MepCoreManager
import app.model.GroupRole
import com.belrazo.mepsdk.R
import java.util.Collections

class ClientGroupTitleAdapter(actionListener: ActionListener?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is the adapter's own copy, kept in name order. setRoles clears and refills it rather
     * than holding on to the caller's list.
     */
    private val roles: MutableList<GroupRole> = ArrayList()
    private var listener: ActionListener?

    init {
        this.listener = actionListener
    }

    /**
     * The count is never below 2, because the title and the empty row still show when there are no
     * roles. With 3 roles it returns 4.
     */
    override fun getItemCount(): Int {
        if (roles.isEmpty()) {
            // Title and empty
            return 2
        }
        return roles.size + 1
    }

    /**
     * With no roles, position 1 is TYPE_EMPTY. With roles, positions 1 through roles.size are
     * TYPE_ROLE. This must stay in step with getItemCount.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_TITLE
        } else if (roles.isEmpty()) {
            TYPE_EMPTY
        } else {
            TYPE_ROLE
        }
    }

    /**
     * The passed list itself is reordered by NameComparator before it is copied.
     * notifyDataSetChanged is needed because the count can change and rows can switch between the
     * empty and role types.
     */
    fun setRoles(cdlROles: List<GroupRole>) {
        Collections.sort(cdlROles, NameComparator)
        this.roles.clear()
        this.roles.addAll(cdlROles)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is TitleViewHolder -> {
                holder.headerView.setText(R.string.Distribution_List)
                val resources = holder.messageView.resources
                holder.messageView.text = resources.getString(R.string.Client_Distribution_List_message)
                holder.messageView.visibility = View.VISIBLE
                // Edit button is shown only when the group has distribution lists
                val groups = MepCoreManager.getInstance().groupManager.groupObject.groupCDLs
                // groupCDLs is read on every title bind, so the button reflects the group as it is
                // then, not as it was when setRoles ran.
                if (groups.isEmpty()) {
                    holder.editButton.visibility = View.GONE
                } else {
                    holder.editButton.visibility = View.VISIBLE
                }
                holder.editButton.setOnClickListener {
                    // The listener is nullable, and with none set the click does nothing.
                    listener?.onEditClick()
                }
            }
            is EmptyViewHolder -> {
                holder.emptyTitle.setText(R.string.No_Client_Distribution_List)
            }
            is RoleViewHolder -> {
                // The index is shifted by one for the title row, so roles[0] appears at position
                // 1.
                val role = roles.get(position - 1)
                holder.titleView.text = role.name
                var description = role.description
                // A null or empty description falls back to the No_description string.
                if (TextUtils.isEmpty(description)) {
                    description = holder.titleView.resources.getString(R.string.No_description)
                }
                holder.descriptionView.text = description
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any view type other than title or empty gets a role row.
        return when (viewType) {
            TYPE_TITLE -> {
                val titleView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.mep_client_group_title, parent, false)
                    TitleViewHolder(titleView)
            }
            TYPE_EMPTY -> {
                val clientGroupEmpty = LayoutInflater.from(parent.context)
                    .inflate(R.layout.mep_client_group_empty, parent, false)
                    EmptyViewHolder(clientGroupEmpty)
            }
            else -> {
                val clientGroupRole = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_cdl, parent, false)
                    RoleViewHolder(clientGroupRole)
            }
        }
    }

    private object NameComparator: Comparator<GroupRole> {
        override fun compare(o1: GroupRole, o2: GroupRole): Int {
            val name1 = o1.name
            val name2 = o2.name
            // The comparison ignores case, so "Alpha" sorts before "beta" even though uppercase
            // letters come first in plain comparison.
            return name1.compareTo(name2, true)
        }
    }

    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerView: AppCompatTextView = itemView.findViewById(R.id.tv_header)
        val messageView: AppCompatTextView = itemView.findViewById(R.id.tv_message)
        val editButton: Button = itemView.findViewById(R.id.button_edit_groups)
    }

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emptyTitle: AppCompatTextView = itemView.findViewById(R.id.empty_title)
    }

    class RoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: AppCompatTextView = itemView.findViewById(R.id.tv_title)
        val descriptionView: AppCompatTextView = itemView.findViewById(R.id.tv_description)
    }

    interface ActionListener {
        fun onEditClick()
    }

    /**
     * These view type values are shared by getItemViewType and onCreateViewHolder and must stay
     * distinct.
     */
    companion object {
        private const val TYPE_TITLE = 0
        private const val TYPE_ROLE = 1
        private const val TYPE_EMPTY = 2
    }
}
