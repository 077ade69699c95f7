/*
 * Lets the user invite a requesting user, choosing a Client or Internal User type and optionally
 * some unassigned roles, then calls inviteMember on the activity-scoped BinderViewModel when
 * Confirm is tapped. The user travels as a wrapped parcel in the arguments and is rebuilt in
 * onCreate, which must run before onCreateView reads the lateinit field. onCreateView builds the
 * header, the two adapters and two observers: unassigned roles from the view model fill
 * RolesAdapter, and inviteStatus switches the Confirm button and progress bar and can close the
 * screen. On confirm, the selection state kept inside both adapters is read back.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import app.image.UserNames
import app.members.BinderViewModel
import app.members.RoleItemData
import app.model.BoardUserGroup
import app.model.WorkflowRole
import app.mvp.MxFragment
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import dialog.AlertDialogBuilder
import parcel.ParcelUtils

class InviteRequestingUserFragment : MxFragment() {
    private val viewModel: BinderViewModel by activityViewModels()

    private lateinit var user: BoardUserGroup
    private lateinit var typesAdapter: TypesAdapter
    private lateinit var rolesAdapter: RolesAdapter

    companion object {
        /**
         * Stores the user as a BinderMemberVO wrapped by ParcelUtils under the "BinderMemberVO"
         * key, which onCreate reads back with the same key.
         */
        fun newInstance(user: BoardUserGroup): InviteRequestingUserFragment {
            return InviteRequestingUserFragment().apply {
                arguments = bundleOf(
                    "BinderMemberVO" to ParcelUtils.wrap(BinderMemberVO.from(user))
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = arguments?.let {
            // API 33 and later use the class-typed getParcelable; older releases use the generic
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("BinderMemberVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderMemberVO")
            }
        }
        // If the arguments or the unwrapped value are missing, the user becomes a BoardUserGroup
        // built from two empty strings, so the lateinit field is always set.
        user = ParcelUtils.unwrap<BinderMemberVO>(data)?.toBinderMember() ?: BoardUserGroup("", "")
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_invite_requesting_user, container, false)
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        val confirmMenuItem = toolbar.menu.findItem(R.id.menu_item_btn)
        // The confirm menu item must have an action view; the non-null assertion throws otherwise.
        val confirmBtnView = confirmMenuItem.actionView!!
        val confirmBtn = confirmBtnView.findViewById<Button>(R.id.btn_menu)
        val progressBar = confirmBtnView.findViewById<View>(R.id.progressBar_action)
        confirmBtn.setText(R.string.Confirm)
        confirmBtn.setOnClickListener {
            // Sends the WorkflowRole of each checked row, in list order; with no roles shown, the
            // list is empty.
            val selectedRoles = rolesAdapter.items.filter { item->
                item.isSelected
            }.map {
                it.role
            }
            // The second argument is true only when row 0, the Client option, is selected.
            viewModel.inviteMember(user, typesAdapter.selectedIndex == 0, selectedRoles, true)
        }

        val avatarView = view.findViewById<MXCoverView>(R.id.cv_avatar)
        CoverLoader.showUserAvatarFor(avatarView, user, false)
        val nameView = view.findViewById<TextView>(R.id.tv_name)
        nameView.text = UserNames.getFallbackUserName(user)
        val subTitleView = view.findViewById<TextView>(R.id.tv_subtitle)
        subTitleView.text = user.email ?: ""

        val enableInternalGroup = viewModel.isFeatureAvailable()
        // A null or empty userId gives null, which leaves the type rows open to choice; otherwise
        // the user's isUnknownType value locks both rows.
        val isInternal = if (user.userId.isNullOrEmpty()) {
            null
        } else {
            user.isUnknownType
        }
        typesAdapter = TypesAdapter(enableInternalGroup, isInternal)
        val optionsView = view.findViewById<RecyclerView>(R.id.rv_options)
        optionsView.layoutManager = FixedLinearLayoutManager(requireContext())
        optionsView.adapter = typesAdapter

        rolesAdapter = RolesAdapter(requireContext())
        val rolesLayout = view.findViewById<View>(R.id.cl_roles)
        val rolesView = view.findViewById<RecyclerView>(R.id.rv_roles)
        rolesView.layoutManager = FixedLinearLayoutManager(requireContext())
        rolesView.adapter = rolesAdapter
        // An empty list hides the whole roles section and clears the adapter's items, so no
        // hidden roles are sent on confirm.
        viewModel.getUnassignedRoles().observe(viewLifecycleOwner) {
            if (it.isEmpty()) {
                rolesLayout.visibility = View.GONE
                rolesAdapter.updateItems(it)
                rolesAdapter.notifyDataSetChanged()
            } else {
                rolesLayout.visibility = View.VISIBLE
                rolesAdapter.updateItems(it)
                rolesAdapter.notifyDataSetChanged()
            }
        }

        viewModel.inviteStatus.observe(viewLifecycleOwner) {
            if (it != null && it == 100) {
                progressBar.visibility = View.VISIBLE
                confirmBtn.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
                confirmBtn.visibility = View.VISIBLE
            }

            // Status 200 or 300 leaves the screen at once; 311 shows a dialog whose Dismiss button
            // leaves it. Any other value only switches the button and progress bar above.
            if (it == 200 || it == 300) {
                requireActivity().onBackPressed()
            } else if (it == 311) {
                AlertDialogBuilder(requireContext())
                    .setTitle(R.string.Unable_to_invite)
                    .setMessage(R.string.This_user_has_been_deactivated_and_may_not_be_able_to_to_log_into_their_account_To_reactive_this_users_account_please_contact_your_org_admin)
                    .setPositiveButton(R.string.Dismiss) { _, _ -> requireActivity().onBackPressed() }
                    .show()
            }
        }
        return view
    }

    /**
     * Always shows two rows: position 0 is Client and position 1 is Internal User.
     */
    private inner class TypesAdapter(
        private val internalEnabled: Boolean,
        private val internalUser: Boolean?
    ) : RecyclerView.Adapter<OptionViewHolder>() {

        /**
         * Starts on the Internal User row only when internalUser is true; false and null both
         * start on Client.
         */
        var selectedIndex: Int = if (internalUser == true) 1 else 0
            private set

        override fun getItemCount(): Int {
            return 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            return OptionViewHolder(parent)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            holder.radioButton.isChecked = (selectedIndex == position)
            if (position == 0) {
                holder.titleView.setText(R.string.Client)
                holder.subtitleView.setText(R.string.An_external_user_with_access_to_invited_workspaces_only)
            } else {
                holder.titleView.setText(R.string.Internal_User)
                holder.subtitleView.setText(R.string.An_internal_user_with_privileges_to_manage_and_create_new_workspaces_in_your_portal)
            }
            holder.container.alpha = if (internalUser == null) 1f else 0.5f
            // A known type dims both rows and removes their click listeners, so selectedIndex
            // keeps its starting value.
            if (internalUser != null) {
                holder.container.alpha = 0.5f
                holder.container.setOnClickListener(null)
                holder.infoIcon.visibility = View.GONE
            } else if (position == 0 || internalEnabled) {
                holder.container.alpha = 1f
                holder.container.setOnClickListener {
                    // Rebinding both rows moves the radio check from the old row to the new one; a
                    // tap on the selected row does nothing.
                    if (position != selectedIndex) {
                        selectedIndex = position
                        notifyItemRangeChanged(0, 2)
                    }
                }
                holder.infoIcon.visibility = View.GONE
            } else {
                holder.container.alpha = 0.5f
                holder.container.setOnClickListener(null)
                holder.infoIcon.visibility = View.VISIBLE
                holder.infoIcon.setOnClickListener {
                    AlertDialogBuilder(requireContext())
                        .setTitle(R.string.Unable_to_invite)
                        .setMessage(R.string.Only_admins_can_invite_new_internal_users)
                        .setPositiveButton(R.string.Dismiss, null)
                        .show()
                }
            }
        }
    }

    /**
     * Clicks are handled on the cl_left_content container rather than the whole item view.
     */
    private class OptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_invite_requesting_user_option, parent, false)) {
        val container: View = itemView.findViewById(R.id.cl_left_content)
        val radioButton: RadioButton = itemView.findViewById(R.id.rb_select)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
        val infoIcon: View = itemView.findViewById(R.id.iv_info)
    }

    /**
     * items is read directly by the confirm handler, so the checked state lives in these objects
     * and not in the views.
     */
    private inner class RolesAdapter(private val context: Context) : RecyclerView.Adapter<RoleViewHolder>() {

        val items = mutableListOf<SelectionRoleItemData>()
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
            return RoleViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            val item = items[position]

            // The subtitle is always hidden; only the role's displayName is shown.
            holder.checkBox.isChecked = item.isSelected
            holder.titleView.text = item.role.displayName
            holder.subtitleView.visibility = View.GONE
            holder.itemView.setOnClickListener {
                // Flips the flag on the shared item in place, then rebinds only that row. The
                // position captured at bind time stays valid because the list changes only through
                // updateItems, which the caller follows with a full refresh.
                item.isSelected = !item.isSelected
                notifyItemChanged(position)
            }
        }

        /**
         * Rebuilds the list from new data and keeps a role checked if a current item has the same
         * role.userId. For example, with items [A checked] and data [A, B], the result is A
         * checked and B unchecked; roles absent from data are dropped. The caller must notify the
         * adapter afterwards.
         */
        fun updateItems(data: List<RoleItemData>) {
            val viewData = data.map {
                val role = it.role
                val selected = items.firstOrNull { item ->
                    item.role.userId == role.userId
                }
                SelectionRoleItemData(role, selected?.isSelected ?: false)
            }
            items.clear()
            items.addAll(viewData)
        }
    }

    private class RoleViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_invite_requesting_user_role, parent, false)) {
        val checkBox: CheckBox = itemView.findViewById(R.id.cb_role)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
    }

    /**
     * isSelected is a var so row clicks can toggle it without rebuilding the list.
     */
    private data class SelectionRoleItemData(val role: WorkflowRole, var isSelected: Boolean)
}
