/*
 * Builds the member list shown for a meeting and lets each entry be opened or removed. Callers
 * hand a full member list to setMembers; rebuildItems turns it into displayedMembers, which can
 * add an invite row, cap the list at five members plus a view-more row, and add an empty-state
 * row. MemberAdapter renders each row and tells the three placeholder rows apart from members by
 * comparing them with the shared companion instances. Long-press opens a remove menu, a tap opens
 * a profile, and the invite, remove and view-more actions go to MemberListener. attachRecyclerView
 * must run before any method that rebuilds or refreshes, because the lateinit adapter is used
 * there.
 */
package app.call.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import app.model.BoardUserGroup
import app.model.User
import app.model.UserBinder
import app.model.UserTeam
import app.binder.SessionManager
import app.common.MeetUiUtil
import app.core2.ApplicationDelegate
import app.feed.model.ContactInfo
import app.image.BinderUtil
import app.image.PhoneFormatter
import app.meet.client.FeatureConfig
import app.config.FeatureFlags
import meet.config.MeetConfigState

/**
 * Context, binder and listener are nullable. Actions that need them are skipped when they are
 * null, but the adapter still renders.
 */
class MemberListController(
    private var context: Context?,
    private var userBinder: UserBinder?,
    private var listener: MemberListener?
) {

    /**
     * Set only by attachRecyclerView. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView
    /**
     * Created fresh on each attachRecyclerView call. rebuildItems and refresh notify whichever
     * instance is current.
     */
    lateinit var adapter: MemberAdapter

    /**
     * Mode 2 turns on the count, role and arrow detail line in onBindViewHolder. Any other value
     * shows only the arrow. The new mode applies to rows bound after the change.
     */
    private var listMode: Int = 0
    /**
     * Full member list from the last setMembers call. It never holds placeholders.
     */
    private val members: MutableList<ContactInfo<*>> = ArrayList()
    /**
     * Backing list for the adapter: the members plus any placeholder rows, rebuilt by
     * rebuildItems.
     */
    private val displayedMembers: MutableList<ContactInfo<*>> = ArrayList()

    /**
     * Only 30 is checked. It makes showContactMenu use isMeetJoinable as the edit check, and every
     * other value uses isMeetInvitationValid.
     */
    private var selectSaveType: Int = 10
    private var viewMoreEnabled = true
    private var inviteEnabled = true

    /**
     * Callbacks for actions this controller does not carry out itself. The invite callback
     * receives the clicked view so the caller can anchor UI to it.
     */
    interface MemberListener {
        fun onInviteClicked(anchorView: View)
        fun onRemoveMember(contact: ContactInfo<*>)
        fun onViewMoreClicked()
    }

    fun setSelectSaveType(type: Int) {
        selectSaveType = type
    }

    fun setListMode(mode: Int) {
        listMode = mode
    }

    /**
     * Does not rebuild the rows. The invite row appears or disappears only at the next setMembers
     * or setViewMoreEnabled.
     */
    fun setInviteEnabled(enabled: Boolean) {
        inviteEnabled = enabled
    }

    /**
     * Rebuilds right away, so it needs attachRecyclerView to have run first.
     */
    fun setViewMoreEnabled(enabled: Boolean) {
        viewMoreEnabled = enabled
        rebuildItems()
    }

    fun setUserBinder(binder: UserBinder?) {
        userBinder = binder
    }

    fun getListMode(): Int = listMode

    fun isInviteEnabled(): Boolean = inviteEnabled

    fun getListener(): MemberListener? = listener

    /**
     * Only re-binds the existing rows. Use it after member fields or the list mode change; it does
     * not pick up changes to the invite or view-more flags.
     */
    fun refresh() {
        adapter.notifyDataSetChanged()
    }

    /**
     * When inline is true, FixedLinearLayoutManager is used, for a list placed inside another
     * scrolling layout. Otherwise a plain LinearLayoutManager is used.
     */
    fun attachRecyclerView(recyclerView: RecyclerView, inline: Boolean) {
        this.recyclerView = recyclerView
        this.recyclerView.layoutManager =
            if (inline) FixedLinearLayoutManager(context) else LinearLayoutManager(context)
        adapter = MemberAdapter()
        recyclerView.adapter = adapter
    }

    /**
     * The inviteOnly argument overwrites inviteEnabled, so this call decides whether the invite
     * row is shown. The list is copied into members before the rebuild.
     */
    fun setMembers(members: List<ContactInfo<*>>, inviteOnly: Boolean) {
        inviteEnabled = inviteOnly
        this.members.clear()
        this.members.addAll(members)
        rebuildItems()
    }

    /**
     * Worked example: with 8 members and both flags on, the rows are invite, members 0 to 4, then
     * view-more, which is 7 rows. With 0 members and invite on, the rows are invite and empty,
     * which is 2 rows.
     */
    private fun rebuildItems() {
        displayedMembers.clear()
        if (inviteEnabled) {
            displayedMembers.add(invitePlaceholder)
        }
        val total = members.size
        // The cap applies only above five members. Exactly five are all shown, with no view-more
        // row.
        if (viewMoreEnabled && total > 5) {
            displayedMembers.addAll(members.subList(0, 5))
            displayedMembers.add(viewMorePlaceholder)
        } else {
            displayedMembers.addAll(members)
        }
        // The empty row depends on the full list size, not on the displayed rows, so it still
        // appears beneath the invite row.
        if (total == 0) {
            displayedMembers.add(emptyPlaceholder)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Decides whether a long-pressed entry may get the remove menu. With no binder, every entry
     * except the current user gets it.
     */
    private fun showContactMenu(anchor: View, contact: ContactInfo<*>) {
        val item = contact.item
        if (item is User) {
            // The current user gets no menu, unless the entry stands for an org team
            if ((item.isMyself2 || TextUtils.equals(item.userId, SessionManager.getInstance().permissions.userId)) &&
                (item !is BoardUserGroup || !item.isOrgType)
            ) {
                return
            }
        }
        val binder = userBinder
        if (binder != null) {
            // The edit check uses the meeting state from the binder: whether it can be joined in
            // save type 30, or whether its invitation is still valid otherwise.
            val editable = if (selectSaveType == 30)
                BinderUtil.isMeetJoinable(binder)
            else
                BinderUtil.isMeetInvitationValid(binder)
            // Net rule: a BoardUserGroup gets the menu only when editing is allowed and its access
            // is not inherited. Entries that are not BoardUserGroup get it whether or not editing
            // is allowed.
            if (editable && (item !is BoardUserGroup || !item.isInheritedAccess())) {
                showPopupMenu(anchor, contact)
            } else if (item !is BoardUserGroup) {
                showPopupMenu(anchor, contact)
            }
        } else {
            showPopupMenu(anchor, contact)
        }
    }

    /**
     * The Remove string resource id serves as both the item id and the title. The click handler
     * matches on that id.
     */
    private fun showPopupMenu(anchor: View, contact: ContactInfo<*>) {
        val menu = PopupMenu(context, anchor)
        menu.menu.add(
            Menu.NONE,
            R.string.Remove,
            Menu.NONE,
            R.string.Remove
        )
        // Returns false for ids it does not handle, so the click counts as unconsumed. A handled
        // click returns true.
        menu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.string.View_Profile -> openProfile(contact)
                R.string.Remove -> removeMember(contact)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        menu.show()
    }

    /**
     * Opens a user profile or a team profile. It does nothing when the contact is null, the user
     * is locked, or the profile page feature flag is off.
     */
    private fun openProfile(contact: ContactInfo<*>?) {
        val source = contact ?: return
        val item = source.item
        if (item is User && isMemberActionBlocked(item)) {
            return
        }
        if (!FeatureFlags.getInstance().getBoolean(R.bool.enable_user_profile_page)) {
            return
        }
        // UserTeam items and org-type BoardUserGroups go to the team branch. Everything else opens
        // a user profile, but only a User with a non-empty userId.
        if (item !is UserTeam && (item !is BoardUserGroup || !item.isOrgType)) {
            if (item is User && !TextUtils.isEmpty(item.userId)) {
                context?.let { it.startActivity(ProfileDetailsActivity.createIntent(it, item, true, true)) }
            }
        } else {
            // For a BoardUserGroup the team comes from its membership, which may be null; a null
            // team opens nothing.
            val team = if (item is BoardUserGroup) item.membership else item as UserTeam
            if (team != null) {
                context?.let { it.startActivity(TeamProfileDetailsActivity.createIntent(it, team, true)) }
            }
        }
    }

    private fun removeMember(contact: ContactInfo<*>) {
        listener?.onRemoveMember(contact)
    }

    private fun notifyViewMoreClicked() {
        listener?.onViewMoreClicked()
    }

    /**
     * Returns true only for a locked user; every other user gives false.
     */
    private fun isMemberActionBlocked(user: User): Boolean {
        return if (user.isLocked) {
            true
        } else {
            MeetConfigState.getUserHelper()
            false
        }
    }

    /**
     * One holder class serves four row layouts. The view type from getItemViewType chooses which
     * layout onCreateViewHolder inflates.
     */
    inner class MemberAdapter : RecyclerView.Adapter<MemberAdapter.MemberViewHolder>() {
        override fun getItemCount(): Int = displayedMembers.size

        override fun getItemViewType(position: Int): Int {
            val contact = displayedMembers[position]
            // 1: invite row, 3: empty view, 4: view more row, 2: member row
            return if (contact == getInvitePlaceholder()) {
                1
            } else if (contact == getEmptyPlaceholder()) {
                3
            } else if (contact == getViewMorePlaceholder()) {
                4
            } else {
                2
            }
        }

        /**
         * Types 1, 3 and 4 map to the invite, empty and view-more layouts, and every other value
         * falls back to the attendee row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val layoutRes = when (viewType) {
                1 -> R.layout.row_invited_members_action_bar
                3 -> R.layout.mep_meet_participants_empty_view
                4 -> R.layout.mep_view_more_item
                else -> R.layout.item_meet_attendee
            }
            val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
            return MemberViewHolder(view)
        }

        private fun isSelf(contact: ContactInfo<*>): Boolean {
            val item = contact.item
            if (item is User) {
                return item.isMyself2 || TextUtils.equals(item.userId, SessionManager.getInstance().permissions.userId)
            }
            return false
        }

        /**
         * Placeholder rows return early after setting at most one click listener. Member rows are
         * bound in full below.
         */
        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            val contact = displayedMembers[position]
            // The invite listener sits on the invite icon, not on the whole row, so only a tap on
            // the icon triggers onInviteClicked.
            if (contact == getInvitePlaceholder()) {
                holder.getInviteIcon()?.setOnClickListener { view ->
                    getListener()?.onInviteClicked(view)
                }
                return
            }

            if (contact == getViewMorePlaceholder()) {
                holder.itemView.setOnClickListener { notifyViewMoreClicked() }
                return
            }

            if (contact == getEmptyPlaceholder()) {
                return
            }

            val item = contact.item
            var presenceEnabled = FeatureConfig.isUserPresenceEnabled()
            val showOOOOnly = FeatureConfig.isShowOOOOnly()
            var org = false
            var team: UserTeam? = null
            var teamName: String? = null
            // Holders are recycled, so alpha is reset before a dimmed row's 0.5 can carry over to
            // an active one.
            holder.itemView.alpha = 1.0f
            if (item is BoardUserGroup) {
                org = item.isOrgType
                team = item.membership
                teamName = item.teamName
                // Presence is switched off for locked groups, so their avatars show no status.
                if (item.isLocked) {
                    presenceEnabled = false
                }
                // The row is dimmed to half opacity when the group is disabled, deleted or locked.
                holder.itemView.alpha = if (!item.isDisabled && !item.isBoardUserDeleted && !item.isLocked) 1.0f else 0.5f
            } else if (item is UserTeam) {
                org = true
                team = item
                teamName = item.groupName
            }

            // Org rows with a team need a member layout with avatar, indicator and name views, or
            // the !! calls throw. An org entry without a team is bound like a user.
            if (org && team != null) {
                CoverLoader.showClientCover(holder.getAvatarView()!!, team!!)
                holder.getExternalIndicator()!!.visibility =
                    if (MeetUiUtil.isTypeEnabled(team)) View.VISIBLE else View.GONE
                holder.getNameView()!!.text = teamName
            } else if (item is User) {
                // Presence shows on the avatar only when the feature is on and the
                // show-out-of-office-only mode is off.
                CoverLoader.showUserAvatarFor(
                    holder.getAvatarView()!!,
                    item,
                    presenceEnabled && !showOOOOnly
                )
                val extra =
                    if (MeetUiUtil.isPresenting(item)) View.VISIBLE else View.GONE
                holder.getExternalIndicator()!!.visibility = extra
                bindName(holder, contact)
            } else {
                CoverLoader.showResourceIcons(
                    holder.getAvatarView()!!,
                    intArrayOf(R.drawable.user_default_avatar2)
                )
                bindName(holder, contact)
            }

            // Listeners are set again on each bind so the lambda captures this row's contact, not
            // one from an earlier binding of the recycled holder.
            holder.itemView.setOnLongClickListener { v ->
                showContactMenu(v, contact)
                true
            }

            // Each branch sets the visibility of every view it touches, so a recycled holder does
            // not keep another row's detail state.
            if (getListMode() == 2) {
                if (org) {
                    // Example: a team with 3 members and groupType 20 uses group_members_x with
                    // quantity 3. A null team gives 0 with x_Members.
                    val memberCount = if (team != null) team.membersCount else 0
                    val isGroup = team != null && team.groupType == 20
                    val text = ApplicationDelegate.getContext().resources.getQuantityString(
                        if (isGroup) R.plurals.group_members_x else R.plurals.x_Members,
                        memberCount,
                        memberCount
                    )
                    holder.getCountView()?.text = text
                    holder.getCountView()?.visibility = View.VISIBLE
                    holder.getArrowView()?.visibility = View.VISIBLE
                    holder.getRoleView()?.visibility = View.GONE
                } else if (item is User) {
                    holder.getRoleView()?.visibility = View.VISIBLE
                    holder.getCountView()?.visibility = View.VISIBLE
                    holder.getArrowView()?.visibility = View.INVISIBLE
                    var disabled = false
                    var locked = false
                    if (item is BoardUserGroup) {
                        disabled = item.isDisabled
                        locked = item.isLocked
                    }
                    // Locked takes priority over disabled. The arrow is shown only for active
                    // users, who also get their display id.
                    if (locked) {
                        holder.getCountView()?.setText(R.string.User_Deleted)
                    } else if (disabled) {
                        holder.getCountView()?.setText(R.string.User_Deactivated)
                    } else {
                        holder.getCountView()?.text = MeetUiUtil.getDisplayId(item)
                        holder.getArrowView()?.visibility = View.VISIBLE
                    }
                    if (item is BoardUserGroup) {
                        // The checks run in order: inherited access is Host, then sortOrder2 10
                        // (or 0 with status 0) is Accepted, then 20 is Declined, and anything else
                        // is Pending. Each label has a trailing space.
                        if (item.isInheritedAccess) {
                            holder.getRoleView()?.text =
                                String.format("%s ", ApplicationDelegate.getString2(R.string.Host))
                        } else if (item.sortOrder2 == 10 || (item.sortOrder2 == 0 && item.status == 0)) {
                            holder.getRoleView()?.text =
                                String.format("%s ", ApplicationDelegate.getString2(R.string.Accepted))
                        } else if (item.sortOrder2 == 20) {
                            holder.getRoleView()?.text =
                                String.format("%s ", ApplicationDelegate.getString2(R.string.Declined))
                        } else {
                            holder.getRoleView()?.text =
                                String.format("%s ", ApplicationDelegate.getString2(R.string.Pending))
                        }
                    } else {
                        holder.getRoleView()?.visibility = View.GONE
                    }
                } else {
                    holder.getCountView()?.visibility = View.GONE
                    holder.getArrowView()?.visibility = View.INVISIBLE
                    holder.getRoleView()?.visibility = View.GONE
                }
            } else {
                // Outside mode 2, only the arrow is shown; the role and count views keep whatever
                // visibility the layout gives them.
                holder.getArrowView()?.visibility = View.VISIBLE
            }

            // A tap goes through openProfile, so locked users, the feature flag and missing ids
            // are all checked there.
            holder.itemView.setOnClickListener { openProfile(contact) }
        }

        /**
         * The current user's name is wrapped with the x_Me format. For others the fallback order
         * is display name, then email, then phone in international format.
         */
        private fun bindName(holder: MemberViewHolder, contact: ContactInfo<*>) {
            val editable = isSelf(contact)
            if (editable) {
                holder.getNameView()!!.text = ApplicationDelegate.getFormattedString(
                    R.string.x_Me,
                    contact.displayName
                )
                return
            }
            val name = contact.displayName
            if (!TextUtils.isEmpty(name)) {
                holder.getNameView()!!.text = name
                return
            }
            if (!TextUtils.isEmpty(contact.email)) {
                holder.getNameView()!!.text = contact.email
            } else if (!TextUtils.isEmpty(contact.phone)) {
                val phone = contact.phone
                holder.getNameView()!!.text = PhoneFormatter.toInternationalFormat(phone)
            }
        }

        /**
         * Every view is nullable because findViewById returns null for ids that the inflated
         * layout lacks. Member rows depend on the avatar, indicator and name views being present.
         */
        inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val inviteIcon: MaterialButton? =
                itemView.findViewById(R.id.invite_member_icon)
            private val nameView: TextView? =
                itemView.findViewById(R.id.tv_member_name)
            private val externalIndicator: ImageView? =
                itemView.findViewById(R.id.external_indicator)
            private val avatarView: MXCoverView? =
                itemView.findViewById(R.id.iv_member_avatar)
            private val arrowView: ImageView? =
                itemView.findViewById(R.id.iv_arrow)
            private val roleView: TextView? =
                itemView.findViewById(R.id.tv_member_role)
            private val countView: TextView? =
                itemView.findViewById(R.id.tv_team_members_count)

            fun getInviteIcon(): MaterialButton? = inviteIcon

            fun getNameView(): TextView? = nameView

            fun getExternalIndicator(): ImageView? = externalIndicator

            fun getAvatarView(): MXCoverView? = avatarView

            fun getArrowView(): ImageView? = arrowView

            fun getRoleView(): TextView? = roleView

            fun getCountView(): TextView? = countView
        }
    }

    /**
     * The placeholders live in the companion, so all controllers share the same three instances.
     * Each has a null item and is recognised only by the == comparisons in the adapter.
     */
    companion object {
        private val invitePlaceholder = ContactInfo<String>(null)
        private val emptyPlaceholder = ContactInfo<String>(null)
        private val viewMorePlaceholder = ContactInfo<String>(null)

        fun getInvitePlaceholder(): ContactInfo<String> = invitePlaceholder

        fun getEmptyPlaceholder(): ContactInfo<String> = emptyPlaceholder

        fun getViewMorePlaceholder(): ContactInfo<String> = viewMorePlaceholder
    }
}
