/*
 * Fills a RecyclerView with a title row at position 0, then either one empty-state row or one row
 * per team, sorted by name ignoring case. isInternalTeam, fixed at construction, picks the header
 * and empty texts and whether the explanatory message shows. setCanEdit toggles the edit button
 * and rebinds only the title. setTeams replaces the list without notifying the adapter, so callers
 * must trigger a refresh afterwards for new rows to appear. Team rows get a cover image through
 * CoverLoader and the team's name.
 */
package com.belrazo.mepsdk.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.UserTeam
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import java.util.Collections

class TeamAdapter(actionListener: ActionListener?, isInternalTeam: Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This val is assigned in the init block at the end of the class. Kotlin permits that because
     * it is set exactly once during construction.
     */
    private val teams: MutableList<UserTeam>
    private val isInternalTeam: Boolean
    private var listener: ActionListener?
    private var canEdit = false
    override fun getItemCount(): Int {
        if (teams.isEmpty()) {
            // Title and empty
            return 2
        }
        // Teams take positions 1 through teams.size. With 5 teams the count is 6, and with none it
        // is 2 (title plus empty row).
        return teams.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_TITLE
        } else if (teams.size == 0) {
            TYPE_EMPTY
        } else {
            TYPE_TEAM
        }
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
        // Only position 0 (the title) depends on canEdit, so only that one row is rebound.
        notifyItemRangeChanged(0, 1)
    }

    fun setTeams(teams: List<UserTeam>) {
        // The caller's list is reordered in place. The adapter is not notified here, so the
        // displayed rows change only after the caller or a later update refreshes it.
        Collections.sort(teams, NameComparator)
        this.teams.clear()
        this.teams.addAll(teams)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is TitleViewHolder -> {
                // Internal teams hide the message line. Client groups show the
                // profile_edit_message text.
                if (isInternalTeam) {
                    holder.headerView.setText(R.string.internal_teams)
                    holder.messageView.visibility = View.GONE
                } else {
                    holder.headerView.setText(R.string.Client_Groups)
                    val resources = holder.messageView.resources
                    holder.messageView.text = resources.getString(R.string.profile_edit_message)
                    holder.messageView.visibility = View.VISIBLE
                }
                if (canEdit) {
                    holder.editButton.visibility = View.VISIBLE
                    // The click listener is attached only on the branch where the button is
                    // visible.
                    holder.editButton.setOnClickListener {
                        listener?.onEditGroupsClick()
                    }
                } else {
                    holder.editButton.visibility = View.GONE
                }
            }

            is EmptyViewHolder -> {
                if (isInternalTeam) {
                    holder.emptyTitle.setText(R.string.no_internal_teams)
                } else {
                    holder.emptyTitle.setText(R.string.No_Client_Groups)
                }
            }

            is TeamViewHolder -> {
                // The index is shifted by one for the title row, so teams[0] is bound at position
                // 1.
                val team = teams.get(position - 1)
                // The avatar is filled from the whole team object, not just its name.
                CoverLoader.showClientCover(holder.avatarView, team)
                holder.titleView.text = team.name
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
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
                // Any view type other than title or empty falls through to a team row.
                val clientGroup = LayoutInflater.from(parent.context)
                    .inflate(R.layout.mep_client_group_item, parent, false)
                    TeamViewHolder(clientGroup)
            }
        }
    }

    private object NameComparator: Comparator<UserTeam> {
        override fun compare(o1: UserTeam, o2: UserTeam): Int {
            val name1 = o1.name
            val name2 = o2.name
            // Case-insensitive order, so "alpha" and "Beta" sort as alpha, Beta.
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

    class TeamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: MXCoverView = itemView.findViewById(R.id.profile_client_avatar)
        val titleView: AppCompatTextView = itemView.findViewById(R.id.profile_client_group_title)
    }

    interface ActionListener {
        fun onEditGroupsClick()
    }

    companion object {
        private const val TYPE_TITLE = 0
        private const val TYPE_TEAM = 1
        private const val TYPE_EMPTY = 2
    }

    /**
     * This runs after the property declarations above, storing the constructor arguments and
     * creating the empty team list.
     */
    init {
        teams = ArrayList()
        this.listener = actionListener
        this.isInternalTeam = isInternalTeam
    }
}
