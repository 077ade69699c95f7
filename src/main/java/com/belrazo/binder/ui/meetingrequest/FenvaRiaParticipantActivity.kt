/*
 * Shows a meeting's participants in a list. createIntent packs the contacts, a host id and
 * assignee ids into extras; onCreate reads them back, sorts the contacts with the comparator, sets
 * a toolbar title with the count and attaches ParticipantAdapter to the RecyclerView. The adapter
 * binds each row by the runtime type of the contact's item: role, team, user or org group, Google
 * contact or local contact. For all but Google contacts and unnamed local contacts, it labels the
 * row Host, Assignee, both or Participant by matching against hostId and assigneeIds. The sort
 * must finish before the adapter is attached, since the adapter reads contacts by position.
 */
package com.belrazo.binder.ui.meetingrequest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.common.MeetUiUtil
import app.meet.client.FeatureConfig
import app.model.BoardUserGroup
import app.model.User
import app.model.UserTeam
import app.model.WorkflowRole
import app.binder.SessionManager
import app.feed.model.ContactInfo
import app.image.PhoneFormatter
import app.image.UserNames
import app.mvp.MxActivity

import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

import java.util.ArrayList
import java.util.Comparator

class FenvaRiaParticipantActivity : MxActivity() {
    /**
     * Set only in onCreate from the "contacts" extra; stays null if there are no extras or no such
     * entry.
     */
    var contacts: MutableList<ContactInfo<*>>? = null
        private set
    /**
     * Empty unless onCreate reads a "host_id" extra; both the comparator and the row binding
     * compare ids against it.
     */
    var hostId: String = ""
        private set
    /**
     * Keeps this empty default when the extras carry no "assignee_id" list.
     */
    var assigneeIds: ArrayList<String> = arrayListOf()
        private set
    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: AppCompatTextView
    private lateinit var mRecyclerView : RecyclerView
    private lateinit var mMyAdapter : ParticipantAdapter

    /**
     * Plain membership test on assigneeIds; a null id is never found.
     */
    private fun isAssignee(userId : String?) : Boolean {
        return assigneeIds.contains(userId)
    }
    /**
     * Builds a key for each contact, its user id or, for a LocalContact with an empty user id, its
     * name, and orders host, then assignees, then the current user, then by display name. Example:
     * with host "h", assignee "a" and current user "u", the order is h, a, u, then the rest by
     * name. When both keys tie on a rule, the next rule decides.
     */
    private val comparator = Comparator<ContactInfo<*>> { contactInfo, contactInfo2 ->
        val sessionManager = SessionManager.getInstance()
        // Read on every comparison, so the current user is whoever the session holds during the
        // sort.
        val userId = sessionManager.permissions.userId
        var id1: String? = null
        var id2: String? = null
        // Using the name as key lets a local contact without a user id still take part in the host
        // and assignee checks.
        id1 = if (TextUtils.isEmpty(contactInfo.getUserId2()) && contactInfo.getItem() is LocalContact) {
            (contactInfo.getItem() as LocalContact).getName()

        } else {
            contactInfo.getUserId2()
        }

        id2 = if (TextUtils.isEmpty(contactInfo2.getUserId2()) && contactInfo2.getItem() is LocalContact) {
            (contactInfo2.getItem() as LocalContact).getName()
        } else {
            contactInfo2.getUserId2()
        }
        // Host to be first
        if (id1 == hostId && id2 != hostId) {
            // The host rule runs first, so a host who is also an assignee ranks as host.
            return@Comparator -1
        } else if (id1 != hostId && id2 == hostId) return@Comparator 1

        // Assignee to be first
        if (isAssignee(id1) && !isAssignee(id2)) {
            return@Comparator -1
        } else if (!isAssignee(id1) && isAssignee(id2)) return@Comparator 1

        // Myself to be first
        if (id1 == userId && id2 != userId) {
            return@Comparator -1
        } else if (id1 != userId && id2 == userId) return@Comparator 1
        // Two named entries are ordered by their display names alone.
        if (contactInfo.getDisplayName() != null && contactInfo2.getDisplayName() != null) {
            val compare: Int = contactInfo.getDisplayName().compareTo(contactInfo2.getDisplayName())
            return@Comparator compare
        }
        // An entry without a display name sorts after one that has a name; two entries without
        // display names compare as equal.
        if (contactInfo.getDisplayName() == null && contactInfo2.getDisplayName() == null) return@Comparator 0
        if (contactInfo.getDisplayName() == null) 1 else -1
    }

    /**
     * The clicked view is ignored; navigation simply goes back.
     */
    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_meet_request_participants)
        val extras: Bundle? = this.intent.extras
        // Without extras, contacts, hostId and assigneeIds keep their defaults.
        extras?.let {
            contacts = it.getParcelableArrayList("contacts")
            // Bundle.getString returns the default both for a missing key and for a stored null,
            // so a null host from createIntent becomes "".
            hostId = it.getString("host_id", "")
            // A missing or null list keeps the empty default.
            assigneeIds = it.getStringArrayList("assignee_id") ?: assigneeIds
        }
        // Sort participants: host, assignees and the current user first
        contacts?.sortWith(comparator)

        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)

        // The built-in title is hidden; the toolbar's own toolbar_title view shows the text set
        // below.
        val supportActionBar: ActionBar? = supportActionBar
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }

        // Back
        mToolbar.setNavigationOnClickListener {
            onNavigationClick(it)
        }

        // Title
        mToolbarTitle = mToolbar.findViewById(R.id.toolbar_title)
        // With 5 contacts this is the Participants string followed by "(5)"; a null list shows
        // "(0)".
        val title = "%s (%d)".format(getString(R.string.Participants), contacts?.size ?: 0)
        mToolbarTitle.setText(title)

        // Main View
        mRecyclerView=findViewById(R.id.recyclerView_participants)
        mRecyclerView.setLayoutManager(LinearLayoutManager(this))
        // The adapter reads contacts by position, so row order is the sorted order above.
        mMyAdapter = ParticipantAdapter()
        mRecyclerView.setAdapter(mMyAdapter)
    }

    inner class ParticipantAdapter() : RecyclerView.Adapter<ParticipantViewHolder>() {
        override fun getItemCount(): Int {
            return contacts!!.size
        }

        /**
         * Rows are recycled, so subtitle visibility, alpha and the team indicator are reset before
         * each branch sets its own state. In every labelled branch, an id equal to hostId and also
         * in assigneeIds gets "Host | Assignee"; host alone gets Host, assignee alone gets
         * Assignee, otherwise Participant.
         */
        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
            var userId: String? = null
            val info : ContactInfo<*> = contacts!!.get(position)
            val data = info.getItem()
            holder.subtitleView.setVisibility(View.VISIBLE)
            holder.itemContainer.setAlpha(1f)
            holder.teamIndicator.setVisibility(View.GONE)
            // A role is matched against hostId and assigneeIds by the role's user id.
            if (data is WorkflowRole) {
                val role = data as WorkflowRole
                CoverLoader.showUserCover(holder.avatarView, role)
                holder.titleView.setText(role.roleLabel)
                holder.subtitleView.setText(getString(R.string.Role_placeholder))
                holder.externalIndicator.setVisibility(View.GONE)
                holder.teamIndicator.setVisibility(View.GONE)

                if(role.getUserId() == hostId && assigneeIds.contains(role.getUserId())){
                    val text = "%s | %s".format(getString(R.string.Host), getString(R.string.Assignee))
                    holder.roleView.text = text
                }
                else if(role.getUserId() == hostId){
                    holder.roleView.text = getString(R.string.Host)
                }
                else if(assigneeIds.contains(role.getUserId())){
                    holder.roleView.text = getString(R.string.Assignee)
                }
                else{
                    holder.roleView.text = getString(R.string.Participant)
                }
            } else if (data is UserTeam) {
                // A team is matched against hostId and assigneeIds by its groupId, not a user id.
                val userTeam = data as UserTeam
                CoverLoader.showClientCover(holder.avatarView, userTeam)
                holder.titleView.setText(userTeam.getGroupName())
                holder.externalIndicator.setVisibility(if (userTeam.isExternal()) View.VISIBLE else View.GONE)
                // The member count is passed twice: once to pick the plural form, once as the
                // format argument. External teams use a different plural resource.
                holder.subtitleView.setText(resources.getQuantityString(if (userTeam.isExternal()) R.plurals.group_members_x else R.plurals.x_Members,
                        userTeam.getMembersCount(),
                        userTeam.getMembersCount()))
                holder.itemContainer.setAlpha(1f)

                if(userTeam.groupId == hostId && assigneeIds.contains(userTeam.groupId)){
                    val text = "%s | %s".format(getString(R.string.Host), getString(R.string.Assignee))
                    holder.roleView.text = text
                }
                else if(userTeam.groupId == hostId){
                    holder.roleView.text = getString(R.string.Host)
                }
                else if(assigneeIds.contains(userTeam.groupId)){
                    holder.roleView.text = getString(R.string.Assignee)
                }
                else{
                    holder.roleView.text = getString(R.string.Participant)
                }

                holder.teamIndicator.setVisibility(View.VISIBLE)
                // The team indicator opens the member list for this team.
                holder.teamIndicator.setOnClickListener { openMember(this@FenvaRiaParticipantActivity, userTeam, it) }
            } else if (data is User) {

                var user: User = data as User
                userId = user.getUserId()

                // Only org-type groups take this branch; other BoardUserGroup instances are shown
                // like ordinary users.
                if (user is BoardUserGroup && (user as BoardUserGroup).isOrgType()) {
                    val chat: BoardUserGroup = user as BoardUserGroup
                    CoverLoader.showChatCover(holder.avatarView, chat)
                    holder.titleView.setText(chat.getTeamName())
                    holder.externalIndicator.setVisibility(if (MeetUiUtil.isTypeEnabled(chat.getMembership())) View.VISIBLE else View.GONE)
                    // Here the count comes from getMembershipStatus, and the plural resource
                    // depends on whether the membership is external.
                    holder.subtitleView.setText(resources
                            .getQuantityString(
                                    if (chat.getMembership().isExternal()) R.plurals.group_members_x else R.plurals.x_Members,
                                    chat.getMembershipStatus(),
                                    chat.getMembershipStatus()))
                    holder.itemContainer.setAlpha(1f)
                    // Replacing userId with the group id makes the role label below match the
                    // group, not the user.
                    userId = chat.groupId
                    holder.teamIndicator.setVisibility(View.VISIBLE)
                    holder.teamIndicator.setOnClickListener { openTeamMember(this@FenvaRiaParticipantActivity, user, it) }
                } else {
                    holder.teamIndicator.setVisibility(View.GONE)
                    holder.titleView.setText(UserNames.getPlainContactName(user))
                    holder.externalIndicator.setVisibility(
                            if (MeetUiUtil.canEditSession(user)) View.VISIBLE else View.GONE)
                    // Presence is shown only when the feature is on, OOO-only mode is off and the
                    // user is not a customer user.
                    CoverLoader.showUserAvatarFor(holder.avatarView, user,
                            FeatureConfig.isUserPresenceEnabled() && !FeatureConfig.isShowOOOOnly() &&
                                    !user.isCustomerUser())
                    // Deactivated users are dimmed to half opacity and their subtitle says so
                    // instead of showing their id.
                    if (user.isDisabled()) {
                        holder.subtitleView.setText(R.string.User_Deactivated)
                        holder.itemContainer.setAlpha(0.5f)
                    } else {
                        holder.itemContainer.setAlpha(1f)
                        holder.subtitleView.setText(MeetUiUtil.getDisplayId(user))
                    }
                }

                // userId here is the user's id, or the group id set in the org-group branch.
                if(userId == hostId && assigneeIds.contains(userId)){
                    val text = "%s | %s".format(getString(R.string.Host), getString(R.string.Assignee))
                    holder.roleView.text = text
                }
                else if(userId == hostId){
                    holder.roleView.text = getString(R.string.Host)
                }
                else if(assigneeIds.contains(userId)){
                    holder.roleView.text = getString(R.string.Assignee)
                }
                else{
                    holder.roleView.text = getString(R.string.Participant)
                }
            } else if (data is GoogleContact) {
                CoverLoader.showUserAvatarFromUri(holder.avatarView, null)
                val contact = data as GoogleContact
                holder.titleView.setText(getString(R.string.Guest))
                holder.subtitleView.setText(contact.email)
                holder.roleView.text = getString(R.string.Participant)

                holder.externalIndicator.setVisibility(View.GONE)
            } else if (data is LocalContact) {
                CoverLoader.showUserAvatarFromUri(holder.avatarView, null)

                val contact = data as LocalContact
                // Only a named local contact is checked for host or assignee by its userId; an
                // unnamed one shows as Guest with its formatted phone and is always a Participant.
                if (!TextUtils.isEmpty(contact.name)) {
                    holder.titleView.setText(contact.name)
                    holder.subtitleView.setText("-")

                    if(contact.userId == hostId && assigneeIds.contains(contact.userId)){
                        val text = "%s | %s".format(getString(R.string.Host), getString(R.string.Assignee))
                        holder.roleView.text = text
                    }
                    else if(contact.userId == hostId){
                        holder.roleView.text = getString(R.string.Host)
                    }
                    else if(assigneeIds.contains(contact.userId)){
                        holder.roleView.text = getString(R.string.Assignee)
                    }
                    else{
                        holder.roleView.text = getString(R.string.Participant)
                    }
                } else {
                    holder.titleView.setText(getString(R.string.Guest))
                    holder.subtitleView.setText(PhoneFormatter.getContactPhone(info))
                    holder.roleView.text = getString(R.string.Participant)
                }
                holder.externalIndicator.setVisibility(View.GONE)
            }
        }

        /**
         * The view argument is not used; obj must be a UserTeam for the cast to succeed.
         */
        private fun openMember(activity: FenvaRiaParticipantActivity, obj: Any, v: View) {
            activity.startActivity(TeamMemberListActivity.createIntent(activity, obj as UserTeam))
        }

        /**
         * The member list is opened from the group's membership rather than from the group itself.
         */
        private fun openTeamMember(activity: FenvaRiaParticipantActivity, obj: Any?, v: View) {
            val chat = obj as BoardUserGroup
            activity.startActivity(TeamMemberListActivity.createIntent(activity, chat.getMembership()))
        }

        /**
         * Inflating with the parent but not attaching gives the row the parent's layout params;
         * RecyclerView attaches it itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
            val v: View = LayoutInflater.from(this@FenvaRiaParticipantActivity).inflate(R.layout.mr_preview_participant_list_item,parent, false)
            return ParticipantViewHolder(v)
        }

    }

    /**
     * Looks up each row's child views once, when the row is created, so binding only sets their
     * content.
     */
    inner class ParticipantViewHolder(private val itemView : View):RecyclerView.ViewHolder(itemView) {
        val itemContainer = itemView
        private val layoutRoot  : View = itemView.findViewById(R.id.layout_root)
        val titleView : TextView = itemView.findViewById(R.id.tv_title)
        val roleView : TextView = itemView.findViewById(R.id.tv_role)
        val subtitleView : TextView = itemView.findViewById(R.id.tv_subtitle)
        val externalIndicator : ImageView = itemView.findViewById(R.id.external_indicator)
        val teamIndicator : ImageView = itemView.findViewById(R.id.team_indicator)
        val avatarView : MXCoverView = itemView.findViewById(R.id.user_avatar)


    }

    /**
     * Builds the intent whose extras onCreate reads; the keys here must match the ones used there.
     */
    companion object IntentFactory {
        fun createIntent(
            context: Context,
            userList: List<ContactInfo<*>>,
            hostId: String?,
            assigneeIds: List<String>?
        ) : Intent {

            val intent: Intent = Intent(context, FenvaRiaParticipantActivity::class.java)
            val extras  = Bundle()
            // putParcelableArrayList takes an ArrayList, so the list is cast to one.
            extras.putParcelableArrayList("contacts", userList as ArrayList<ContactInfo<*>>)
            // Example: hostId null with assignees ["a","b"] stores "a"; if both are null or empty,
            // null is stored and read back as "".
            extras.putString("host_id",
                if(!hostId.isNullOrEmpty()) hostId else assigneeIds?.firstOrNull()) // Without a host, the first assignee becomes the host.
            // A null list is stored as null, and onCreate then keeps its empty assignee list.
            extras.putStringArrayList("assignee_id", assigneeIds as ArrayList<String>?)

            intent.putExtras(extras)

            return  intent
        }
    }
}
