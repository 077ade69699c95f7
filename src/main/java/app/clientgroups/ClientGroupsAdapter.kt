/*
 * Backs a checkable list of user teams whose selection state lives in a SelectionTracker, keyed by
 * team id and assigned from outside. setItems fills both the ordered list and a map from id to
 * group, and keys, positions and selected items are all resolved through these two collections. A
 * group passes the member check if the user manages it or it has fewer than 40 members.
 * Separately, it must appear in the selectable id list whenever that list is non-empty. The
 * tracker must be assigned before any bind or getSelectedItems call, since both read it.
 */
package app.clientgroups

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import app.model.UserTeam
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

class ClientGroupsAdapter(private val context: Context) :
    RecyclerView.Adapter<ClientGroupsAdapter.ClientGroupViewHolder>() {
    /**
     * Ordered rows; an index here is the adapter position.
     */
    private val items = ArrayList<UserTeam>(3)
    /**
     * Rebuilt together with items in setItems; if team ids repeat, this map keeps only the last
     * group while items keeps all of them.
     */
    private val itemsByKey = HashMap<String, UserTeam>()
    /**
     * An empty list means every key passes isSelectable.
     */
    private val selectableIds = ArrayList<String>()
    /**
     * Groups listed here skip the member limit in both canSelect methods.
     */
    private val managerIds = ArrayList<String>()
    /**
     * Reading this before it is assigned throws, so it must be set before the first bind.
     */
    lateinit var tracker: SelectionTracker<String>
    override fun getItemCount(): kotlin.Int {
        return items.size
    }

    /**
     * Throws for a position outside items. Example: a group the user does not manage returns false
     * with 40 members and true with 39.
     */
    fun canSelectPosition(position: kotlin.Int): kotlin.Boolean {
        val group = items[position]
        // manage group -> return true
        return if (group != null && managerIds.contains(group.teamId)) {
            true
        } else group.membersCount < 40
        // else need to check if the group has member quota
    }

    fun canSelectKey(key: kotlin.String): kotlin.Boolean {
        val group = itemsByKey[key]
        // manage group -> return true
        // else need to check if the group has member quota
            // Unlike canSelectPosition, an unknown key returns false instead of failing.
        return if (group != null && managerIds.contains(group.teamId)
            ) {
                true
            } else group != null && group.membersCount < 40
    }

    /**
     * An out-of-range position gives an empty key instead of throwing.
     */
    fun getKeyAt(position: kotlin.Int): kotlin.String {
        return if (position < items.size) items[position].teamId else ""
    }

    /**
     * Returns -1 for a key missing from the map; otherwise it finds the group's position with a
     * linear scan of items.
     */
    fun indexOfKey(key: kotlin.String): kotlin.Int {
        val group = itemsByKey[key]
        return if (group != null) items.indexOf(group) else -1
    }

    /**
     * Skips selected ids that have no group in the map, such as ids left over after setItems
     * replaced the list.
     */
    fun getSelectedItems(): MutableList<UserTeam> {
        val ret = ArrayList<UserTeam>()
        val ids = tracker.selection
        for (id in ids) {
            val group = itemsByKey[id]
            if (group != null) {
                ret.add(group)
            }
        }
        return ret
    }

    fun isSelectable(key: String): kotlin.Boolean {
        return if (selectableIds.isNotEmpty()) selectableIds.contains(key) else true
    }

    override fun onBindViewHolder(holder: ClientGroupViewHolder, position: kotlin.Int) {
        val group = items[position]
        holder.bind(group, tracker.isSelected(group.teamId))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: kotlin.Int): ClientGroupViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.mep_people_list_item, parent, false)
        return ClientGroupViewHolder(view)
    }

    fun setManagerIds(ids: List<String>) {
        managerIds.clear()
        managerIds.addAll(ids)
    }

    /**
     * Only replaces the backing collections; no change notification is sent from here.
     */
    fun setItems(teams: List<UserTeam>) {
        this.items.clear()
        itemsByKey.clear()
        this.items.addAll(teams)
        for (group in teams) {
            itemsByKey[group.teamId] = group
        }
    }

    fun setSelectableIds(ids: List<String>) {
        selectableIds.clear()
        selectableIds.addAll(ids)
    }

    inner class ClientGroupViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView
        private val subtitleView: TextView
        private val checkBox: CheckBox
        private val avatarView: MXCoverView
        private val externalIndicator: View
        private var group: UserTeam? = null

        /**
         * Adjusts the shared row layout once per holder: the checkbox and subtitle are shown and
         * the external indicator is hidden.
         */
        init {
            checkBox = itemView.findViewById(R.id.checkbox)
            checkBox.setVisibility(View.VISIBLE)
            titleView = itemView.findViewById(R.id.tv_title)
            subtitleView = itemView.findViewById(R.id.tv_subtitle)
            subtitleView.setVisibility(View.VISIBLE)
            avatarView = itemView.findViewById(R.id.user_avatar)
            externalIndicator = itemView.findViewById(R.id.external_indicator)
            externalIndicator.setVisibility(View.GONE)
        }

        /**
         * group must be non-null despite its nullable type, or the !! throws; it is stored so
         * createItemDetails can report its key.
         */
        fun bind(group: UserTeam?, isSelected: kotlin.Boolean) {
            this.group = group
            titleView.setText(group!!.groupName)
            val memberCount = this.group!!.membersCount
            // The member count both picks the plural form and fills the format argument.
            subtitleView.setText(
                context.resources.getQuantityString(
                    R.plurals.group_members_x,
                    memberCount,
                    memberCount
                )
            )
            CoverLoader.showGroupAvatar(avatarView, group)
            checkBox.setChecked(isSelected)

            // A row is enabled only if it passes both the member-limit rule and the selectable
            // list; otherwise the avatar, title and subtitle are dimmed to 0.3 alpha and the row
            // and checkbox are disabled.
            if (canSelectKey(group.teamId) && isSelectable(group.teamId)) {
                avatarView.setAlpha(1f)
                titleView.setAlpha(1f)
                subtitleView.setAlpha(1f)
                checkBox.setEnabled(true)
                itemView.setEnabled(true)
            } else {
                avatarView.setAlpha(0.3f)
                titleView.setAlpha(0.3f)
                subtitleView.setAlpha(0.3f)
                itemView.setEnabled(false)
                checkBox.setEnabled(false)
            }
        }

        /**
         * Built from the holder's current binding, so reading the key throws if the holder has
         * never been bound.
         */
        fun createItemDetails(): ItemDetailsLookup.ItemDetails<String> {
            return object : ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition(): kotlin.Int {
                    // May be NO_POSITION while the holder is being removed or rebound.
                    return this@ClientGroupViewHolder.bindingAdapterPosition
                }

                override fun getSelectionKey(): String {
                    return this@ClientGroupViewHolder.group!!.teamId
                }

                /**
                 * With the whole row as a hotspot, a single tap toggles selection without a long
                 * press first.
                 */
                override fun inSelectionHotspot(e: MotionEvent): kotlin.Boolean {
                    return true
                }
            }
        }
    }
}
