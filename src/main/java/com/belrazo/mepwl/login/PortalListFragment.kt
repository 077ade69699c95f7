/*
 * Shows a login screen that lists the portal accounts passed in its arguments and lets the user
 * pick which ones to sign in to. onCreate sorts the portals into logged-in, pending and active
 * lists, and onViewCreated shows one of four layouts depending on which lists are empty. Selection
 * lives in the active PortalAdapter; the menu Start button sends the domains of the selected
 * portals to loginViewModel.loginAccounts. An onDomainsFound error code of 1 opens a confirmation
 * dialog whose positive button logs out of those domains. onLogoutAccountsSuccess then runs the
 * same login request again. Tapping Join on a pending row builds SignupData from loginData and
 * hands it to navigateToSignup.
 */
package com.belrazo.mepwl.login

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.common.BinderManager
import app.meet.client.MEPClient
import app.meet.client.MEPClientInternal
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.GroupObject
import app.model2.PortalAccount
import app.signup.SignupData
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDividerItemDecoration
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepwl.R
import com.belrazo.mepwl.bizportal.CreatePortalActivity
import com.belrazo.util.Log
import altatia.PortalRegisterData
import java.util.Locale

class PortalListFragment : BaseLoginFragment() {
    /**
     * Portals that are neither logged in nor flagged by isGroupMemberActive(); they fill the
     * selectable list that drives the Start button.
     */
    private val activePortals: MutableList<PortalAccount> = ArrayList()
    /**
     * Portals whose isGroupMemberActive() is true; they are shown with a Join button instead of a
     * checkbox.
     */
    private val pendingPortals: MutableList<PortalAccount> = ArrayList()
    /**
     * Never shown as rows; whether it is empty only chooses between the two "no portal" titles in
     * onViewCreated.
     */
    private val loggedInPortals: MutableList<PortalAccount> = ArrayList()

    private lateinit var divider: View
    private lateinit var createNewPortalButton: MaterialButton
    private lateinit var createAnotherPortalCard: MaterialCardView

    /**
     * Nullable because the menu that holds it is added only when there are active portals and the
     * activity is a MenuHost. Every use goes through a safe call.
     */
    private var startButton: Button? = null
    private var progressView: View? = null

    private lateinit var tryDifferentButton: Button
    private lateinit var activePortalsAdapter: PortalAdapter
    private lateinit var pendingPortalsAdapter: PortalAdapter

    companion object {
        /**
         * Puts the extra args into the bundle first, so the "login_data" and "portals" entries
         * written after them win over any same-named keys in args.
         */
        @JvmStatic
        fun newInstance(
            loginData: LoginData?, portalAccountList: ArrayList<PortalAccount>, args: Bundle?
        ): PortalListFragment {
            val fragment = PortalListFragment()
            val bundle = Bundle()
            args?.let { bundle.putAll(it) }
            loginData?.let { bundle.putParcelable("login_data", it) }
            bundle.putParcelableArrayList("portals", portalAccountList)
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun onStartClicked() {
        refreshDomainList()
    }

    /**
     * Reads the adapter's current selection at call time, not a saved copy. A retry after logout
     * therefore uses whatever is checked then. With nothing selected it sends an empty list.
     */
    private fun refreshDomainList() {
        val domains: MutableList<String> = ArrayList()
        for (portal in activePortalsAdapter.getSelectedPortals()) {
            val domain = portal.domain
            domains.add(domain)
        }
        loginViewModel.loginAccounts(domains, loginData)
    }

    private fun canCreatePortal(): Boolean {
        return false
    }

    /**
     * Reads loginData from the arguments rather than the loginData field. Returns the email when
     * it is non-empty, otherwise the phone. Returns "" when there are no arguments, no login data,
     * or both values are null.
     */
    private fun getLoginDisplayName(): String {
        arguments?.let {
            // Android 13 (TIRAMISU) added the typed getParcelable overload; older releases use the
            // untyped call plus a safe cast, so a wrong type yields null instead of throwing.
            val loginData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("login_data", LoginData::class.java)
            } else {
                it.getParcelable<Parcelable>("login_data") as? LoginData
            }
            loginData?.let { ld ->
                val email = ld.email
                val phone = ld.phone
                return (if (TextUtils.isEmpty(email)) phone else email) ?: ""
            } ?: return ""
        }
        return ""
    }

    /**
     * Copies the parceled login data into a PortalRegisterData extra only when it exists. The
     * activity is then finished, so back from CreatePortalActivity does not return to this list.
     */
    private fun openCreatePortal() {
        val intent = Intent(requireContext(), CreatePortalActivity::class.java)
        val ld = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("login_data", LoginData::class.java)
            } else {
                it.getParcelable<Parcelable>("login_data") as? LoginData
            }
        }
        ld?.let {
            val portalRegisterData = PortalRegisterData(it.loginType)
            portalRegisterData.email = it.email
            portalRegisterData.country = it.countryCode
            portalRegisterData.firstName = it.companyName
            portalRegisterData.lastName = it.sessionKey
            portalRegisterData.password = it.passcode
            intent.putExtra("login_data", portalRegisterData)
        }
        startActivity(intent)
        requireActivity().finish()
    }

    private fun onToolbarNavigationClick(v: View) {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun onCreatePortalClick(v: View) {
        openCreatePortal()
    }

    private fun onCreateAnotherPortalClick(v: View) {
        openCreatePortal()
    }

    /**
     * Does nothing unless the host activity implements LoginHost. It passes along the activity's
     * original intent extras.
     */
    private fun onTryDifferentClick(v: View) {
        val host = activity
        if (host is LoginHost) {
            host.showGlobalLogin(requireActivity().intent.extras, true)
        }
    }

    /**
     * Searches only the selected active portals, so a domain that was not selected gives null and
     * is left out of the confirmation dialog.
     */
    private fun findPortalByDomain(domainName: String): GroupObject? {
        for (portal in activePortalsAdapter.getSelectedPortals()) {
            if (portal.domain == domainName) {
                return portal
            }
        }
        return null
    }

    /**
     * Builds a comma-joined label list while collecting the domains. For example, portals named A
     * and B give "A, B" and a quantity of 2 for the plural string. Cancelable is false, so the
     * user has to press one of the two buttons.
     */
    private fun showPortalsConfirmDialog(portals: List<GroupObject>) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        val domains: MutableList<String> = ArrayList()
        val sb = StringBuilder()
        portals.forEachIndexed { index, portal ->
            if (index == 0) {
                sb.append(portal.brandNameOrName)
            } else {
                sb.append(", ").append(portal.brandNameOrName)
            }
            val domain = portal.domain
            domains.add(domain)
        }

        val msg = resources.getQuantityString(R.plurals.loginPortalJoinConfirmationMessage, domains.size, sb.toString())
        builder.setTitle(R.string.loginDialogTitle).setMessage(msg)
            .setPositiveButton(2132018446) { di, i ->
                onConfirmJoinClicked(domains, di, i)
            }.setNegativeButton(2132017542, null).setCancelable(false)
        builder.show()
    }

    /**
     * Disables the controls before the logout request. Success comes back through
     * onLogoutAccountsSuccess, which retries the login with the current selection.
     */
    private fun onConfirmJoinClicked(domains: List<String>, di: DialogInterface, i: Int) {
        showLoadingDialog()
        loginViewModel.logoutAccounts(domains, MEPClientInternal.getBaseDomain())
    }

    override fun getDomain(): String? {
        return loginData.domain
    }

    override fun onLogoutAccountsSuccess(accountList: List<AccountEntity>) {
        Log.d("PortalListFragment", "onLogoutAccountsSuccess()")
        refreshDomainList()
    }

    /**
     * Controls are re-enabled in both branches, so the user can change the selection after either
     * the dialog or the error.
     */
    override fun onDomainsFound(domains: List<String>, errorCode: Int) {
        // Error code 1 asks the user to confirm joining the listed domains
        if (errorCode == 1) {
            // Maps the returned domains back to selected portals; unmatched domains are skipped,
            // so the dialog may list fewer items than domains.
            val portals: MutableList<GroupObject> = ArrayList()
            for (domain in domains) {
                val portal = findPortalByDomain(domain)
                if (portal != null) {
                    portals.add(portal)
                }
            }
            showPortalsConfirmDialog(portals)
        } else {
            showLoginError2(loginData.getNextStep(), errorCode)
        }
        tryDifferentButton.isEnabled = true
        activePortalsAdapter.setItemsEnabled(true)
        pendingPortalsAdapter.setItemsEnabled(true)
    }

    /**
     * Swaps the Start button for the progress view and locks both lists. The lists are locked
     * through setItemsEnabled, which only changes rows already bound through a payload update.
     */
    override fun showLoadingDialog() {
        startButton?.visibility = View.GONE
        progressView?.visibility = View.VISIBLE
        tryDifferentButton.isEnabled = false
        activePortalsAdapter.setItemsEnabled(false)
        pendingPortalsAdapter.setItemsEnabled(false)
    }

    /**
     * Restores only the Start button and progress view; item and try-different enabling is handled
     * in onDomainsFound.
     */
    override fun dismissLoading() {
        startButton?.visibility = View.VISIBLE
        progressView?.visibility = View.GONE
    }

    override fun getLogTag(): String {
        return "PortalListFragment"
    }

    /**
     * Sorts portals in the argument order. A logged-in state takes priority over the
     * isGroupMemberActive() check, so each portal lands in exactly one list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val ld = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("login_data", LoginData::class.java)
            } else {
                (it.getParcelable<Parcelable>("login_data") as? LoginData)
            }
            // Copies into the existing loginData object instead of replacing it, so other holders
            // of that object see the values.
            ld?.let { loginData.copyFrom(it) }

            val portals = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelableArrayList("portals", PortalAccount::class.java)
            } else {
                it.getParcelableArrayList<PortalAccount>("portals")
            }
            portals?.let { list ->
                list.forEach { portal ->
                    val loginType = portal.loginType
                    if (loginType == AccountEntity.LoginState.LOGGED_IN) {
                        loggedInPortals.add(portal)
                    } else if (portal.isGroupMemberActive()) {
                        pendingPortals.add(portal)
                    } else {
                        activePortals.add(portal)
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_portal_list, container, false)
    }

    /**
     * Builds the views again each time the view is recreated. Both adapters are new instances each
     * time, so an earlier selection is not kept, while the three portal lists from onCreate are
     * reused.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity
            appCompatActivity.setSupportActionBar(toolbar)
            appCompatActivity.supportActionBar?.let { actionBar ->
                actionBar.setDisplayShowTitleEnabled(false)
                actionBar.setDisplayHomeAsUpEnabled(true)
            }
        }

        toolbar.setNavigationOnClickListener(this::onToolbarNavigationClick)

        createNewPortalButton = view.findViewById(R.id.btn_create_new_portal)
        createNewPortalButton.setOnClickListener(this::onCreatePortalClick)

        divider = view.findViewById(R.id.divider_2)
        createAnotherPortalCard = view.findViewById(R.id.create_portal_layout)
        createAnotherPortalCard.setOnClickListener(this::onCreateAnotherPortalClick)

        val context = requireContext()

        // Enables Start exactly when at least one active portal is checked; it runs after every
        // toggle.
        val activeAdapterActionListener = object : PortalAdapter.ActionListener {
            override fun onGroupSelectionChanged(adapter: PortalAdapter, group: GroupObject) {
                startButton?.isEnabled = adapter.getSelectedPortals().isNotEmpty()
            }

            override fun onGroupMemberClick(group: GroupObject, groupMember: BizGroupMember) {}
        }
        // The active list always uses the plain item layout and shows checkboxes.
        activePortalsAdapter = PortalAdapter(context, false, false, activeAdapterActionListener)

        val hasActivePortals = this@PortalListFragment.activePortals.isNotEmpty()
        val pendingAdapterActionListener = object : PortalAdapter.ActionListener {
            override fun onGroupSelectionChanged(adapter: PortalAdapter, group: GroupObject) {
                // Do nothing
            }

            // Maps the login type to a SignupData account type: 400 gives 100, 500 gives 300, 600
            // gives 400, 700 gives 200, and any other value falls back to 100.
            override fun onGroupMemberClick(group: GroupObject, groupMember: BizGroupMember) {
                val accountType = when (loginData.loginType) {
                    400 -> 100
                    500 -> 300
                    600 -> 400
                    700 -> 200
                    else -> 100
                }
                val signupData = SignupData(accountType)
                signupData.domain = group.domain
                signupData.email = loginData.email
                signupData.phone = loginData.phone
                signupData.companyName = loginData.companyName
                signupData.token = loginData.sessionKey
                signupData.avatarUrl = loginData.countryCode
                signupData.countryCode = loginData.region
                signupData.termsAccepted = groupMember.isUnknownType
                navigateToSignup(signupData, groupMember)
            }
        }
        // The pending list shows Join buttons, and it uses the tonal item layout only when there
        // are also active portals on screen.
        pendingPortalsAdapter = PortalAdapter(
            context,
            true,
            hasActivePortals,
            pendingAdapterActionListener
        )

        // Tied to viewLifecycleOwner at STARTED, so the menu comes and goes with the view's
        // started state. Its creation is what fills startButton and progressView.
        if (activePortals.isNotEmpty() && activity is MenuHost) {
            val host = activity as MenuHost
            host.addMenuProvider(object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(R.menu.menu_group_list, menu)
                    val item = menu.findItem(R.id.action_done)
                    val view = item.actionView
                    startButton = view?.findViewById(R.id.start)
                    progressView = view?.findViewById(R.id.progressbar)
                    val text =
                        getString(if (MEPClient.isLinked()) R.string.loginStart else R.string.Start)
                    startButton?.text = text
                    // The menu can be created after the user has already toggled rows, so the
                    // enabled state is read from the current selection rather than set to false.
                    startButton?.isEnabled = activePortalsAdapter.getSelectedPortals().isNotEmpty()
                    startButton?.setOnClickListener { onStartClicked() }
                    progressView?.visibility = View.GONE
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    return false
                }
            }, viewLifecycleOwner, Lifecycle.State.STARTED)
        }

        val titleView = view.findViewById<TextView>(R.id.title)
        val subTitleView = view.findViewById<TextView>(R.id.sub_title)

        val activePortalsList: RecyclerView = view.findViewById(R.id.rv_portals)
        activePortalsList.layoutManager = FixedLinearLayoutManager(context)
        val activePortalsLabel: TextView = view.findViewById(R.id.active_portals_label)
        val pendingPortalsLabel: TextView = view.findViewById(R.id.pending_portals_label)
        val pendingPortalsSeparator: View = view.findViewById(R.id.pending_portals_separator)
        val pendingPortalsList: RecyclerView = view.findViewById(R.id.rv_portals_list_pending)
        pendingPortalsList.layoutManager = FixedLinearLayoutManager(requireContext())

        // One decoration instance is shared by both lists. Its divider starts 16dp in, is 1dp
        // thick, and is not drawn after the last row.
        val portalDividerDecoration = MaterialDividerItemDecoration(requireContext(), RecyclerView.VERTICAL)
        portalDividerDecoration.setDividerInsetStart(UIDeviceHelper.dpToPx(requireContext(), 16f))
        portalDividerDecoration.setDividerThickness(UIDeviceHelper.dpToPx(requireContext(), 1f))
        portalDividerDecoration.setDividerColor(MaterialColors.getColor(activePortalsList, R.attr.colorOutlineVariant))
        portalDividerDecoration.isLastItemDecorated = false

        activePortalsList.addItemDecoration(portalDividerDecoration)
        pendingPortalsList.addItemDecoration(portalDividerDecoration)

        activePortalsList.adapter = activePortalsAdapter
        pendingPortalsList.adapter = pendingPortalsAdapter

        val loginDisplayName = getLoginDisplayName()

        // Four layouts follow. With neither active nor pending portals, the text depends on
        // whether any portal is already logged in. With both kinds, both lists and their labels
        // are shown. With active only, just that list is shown. With pending only, the message
        // also takes the pending count.
        if (activePortals.isEmpty() && pendingPortals.isEmpty()) {
            if (loggedInPortals.isEmpty()) { // No logged in portals
                titleView.setText(R.string.loginNoPortalTitle)
                subTitleView.text = getString(R.string.loginNoPortalMessage, loginDisplayName)
                if (canCreatePortal()) {
                    createNewPortalButton.visibility = View.VISIBLE
                }
            } else { // No portal but with logged in portals
                titleView.setText(R.string.loginNewPortalTitle)
                subTitleView.text =
                    getString(R.string.loginNewPortalMessage, loginDisplayName)
                if (canCreatePortal()) {
                    createAnotherPortalCard.visibility = View.VISIBLE
                }
            }
            activePortalsList.visibility = View.GONE
            pendingPortalsList.visibility = View.GONE
            activePortalsLabel.visibility = View.GONE
            pendingPortalsLabel.visibility = View.GONE
            pendingPortalsSeparator.visibility = View.GONE
        } else if (pendingPortals.isNotEmpty() && activePortals.isNotEmpty()) {
            titleView.text = getString(R.string.loginPortalTitle)
            subTitleView.text =
                getString(R.string.loginPortalMessage, loginDisplayName)
            activePortalsList.visibility = View.VISIBLE
            pendingPortalsList.visibility = View.VISIBLE
            activePortalsLabel.visibility = View.VISIBLE
            pendingPortalsLabel.visibility = View.VISIBLE
            pendingPortalsSeparator.visibility = View.VISIBLE
            if (canCreatePortal()) {
                divider.visibility = View.VISIBLE
                createAnotherPortalCard.visibility = View.VISIBLE
            }
        } else if (pendingPortals.isEmpty()) {
            titleView.text = getString(R.string.loginPortalTitle)
            subTitleView.text =
                getString(R.string.loginPortalMessage, loginDisplayName)
            activePortalsList.visibility = View.VISIBLE
            pendingPortalsList.visibility = View.GONE
            activePortalsLabel.visibility = View.GONE
            pendingPortalsLabel.visibility = View.GONE
            pendingPortalsSeparator.visibility = View.GONE
            if (canCreatePortal()) {
                divider.visibility = View.VISIBLE
                createAnotherPortalCard.visibility = View.VISIBLE
            }
        } else {
            titleView.text = getString(R.string.loginPendingPortalTitle)
            subTitleView.text = getString(
                R.string.loginPendingPortalMessage,
                loginDisplayName,
                pendingPortals.size
            )
            activePortalsList.visibility = View.GONE
            pendingPortalsList.visibility = View.VISIBLE
            activePortalsLabel.visibility = View.GONE
            pendingPortalsLabel.visibility = View.GONE
            pendingPortalsSeparator.visibility = View.GONE
            if (canCreatePortal()) {
                divider.visibility = View.VISIBLE
                createAnotherPortalCard.visibility = View.VISIBLE
            }
        }

        // Rows are added after visibility is set. addPortals appends, which is safe here only
        // because the adapters were just created.
        activePortalsAdapter.addPortals(activePortals)
        pendingPortalsAdapter.addPortals(pendingPortals)

        // Assigned last, although showLoadingDialog and onDomainsFound use it; those must not run
        // before the view exists.
        tryDifferentButton = view.findViewById(R.id.tv_try_diff)
        tryDifferentButton.setOnClickListener(this::onTryDifferentClick)
    }

    override fun bindObservers() {
        super.bindObservers()
    }

    /**
     * Serves either a selectable list or a pending list with Join buttons, chosen by
     * isPendingPortal. Selection and the enabled flag are kept here and read by the fragment
     * through getSelectedPortals.
     */
    class PortalAdapter(
        private val mContext: Context,
        private val isPendingPortal: Boolean,
        private val isTonalStyle: Boolean,
        private val mActionListener: ActionListener
    ) : RecyclerView.Adapter<PortalAdapter.PortalViewHolder>() {
        /**
         * Rows in insertion order; positions index straight into this list.
         */
        private val portals: MutableList<PortalAccount> = ArrayList(3)
        /**
         * Holds GroupObject values, not the PortalAccount rows; membership is checked by groupId
         * in containsPortal.
         */
        private val selectedPortals: MutableList<GroupObject> = ArrayList()

        /**
         * Applied to rows only by the "payload_set_enabled" partial bind; a full bind does not
         * read it.
         */
        private var enabled = true

        interface ActionListener {
            fun onGroupSelectionChanged(adapter: PortalAdapter, group: GroupObject)
            fun onGroupMemberClick(group: GroupObject, groupMember: BizGroupMember)
        }

        /**
         * Writes straight into the holder it was created for. A successful load hides the initials
         * and shows the logo; onLoadCleared leaves the last image in place.
         */
        private class LogoTarget(private val viewHolder: PortalViewHolder) :
            CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                viewHolder.initialsView.visibility = View.GONE
                viewHolder.logoView.setImageDrawable(resource)
                viewHolder.logoView.visibility = View.VISIBLE
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        }

        /**
         * Trims leading and trailing characters up to space, then upper-cases the first one with
         * the default locale. For example, "  acme" gives "A"; a null, empty or all-blank name
         * gives "".
         */
        private fun getInitial(group: GroupObject): String {
            if (!TextUtils.isEmpty(group.brandNameOrName)) {
                val trimmedName: CharSequence = group.brandNameOrName.trim { it <= ' ' }
                if (trimmedName.isNotEmpty()) {
                    val firstChar = trimmedName.substring(0, 1)
                    return firstChar.uppercase(Locale.getDefault())
                }
            }
            return ""
        }

        private fun containsPortal(group: GroupObject): Boolean {
            for (portal in selectedPortals) {
                if (portal.groupId == group.groupId) {
                    return true
                }
            }
            return false
        }

        /**
         * Pending rows whose account has no groupMember do nothing when Join is tapped.
         */
        private fun onItemActionClicked(portal: PortalAccount, group: GroupObject, v: View) {
            portal.groupMember?.let { mActionListener.onGroupMemberClick(group, it) }
        }

        /**
         * The checkbox is not clickable itself, so the whole row drives the toggle. The row flips
         * the check state, updates the selection without adding duplicates, then notifies the
         * listener whether or not the list changed.
         */
        private fun onItemToggled(holder: PortalViewHolder, group: GroupObject, v: View) {
            if (holder.checkBox.isChecked) {
                holder.checkBox.isChecked = false
                if (containsPortal(group)) {
                    selectedPortals.remove(group)
                }
            } else {
                holder.checkBox.isChecked = true
                if (!containsPortal(group)) {
                    selectedPortals.add(group)
                }
            }
            mActionListener.onGroupSelectionChanged(this, group)
        }

        override fun getItemCount(): Int {
            return portals.size
        }

        /**
         * The view type is ignored; isTonalStyle alone picks the layout for every row.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): PortalViewHolder {
            val view = LayoutInflater.from(mContext)
                .inflate(if (isTonalStyle) R.layout.item_portal_tonal else R.layout.item_portal, viewGroup, false)
            val holder = PortalViewHolder(view)
            // Non-recyclable holders are not reused for another position, so a LogoTarget still
            // pending for this holder cannot draw onto a different row.
            holder.setIsRecyclable(false)
            return holder
        }

        override fun onBindViewHolder(holder: PortalViewHolder, position: Int) {
            val portalAccount = portals[position]
            val portal = portalAccount.groupObject

            holder.titleView.text = portal.brandNameOrName
            val domain = portal.domain
            holder.subtitleView.text = domain

            // Every full bind resets to the initials view. The logo stays invisible (still taking
            // space) until Glide delivers an image. Without a URL, the initials remain.
            holder.logoView.visibility = View.INVISIBLE
            holder.accessoryView.visibility = View.GONE

            holder.initialsView.visibility = View.VISIBLE
            holder.initialsView.background = BinderManager.createInitialsBackground(mContext, holder.itemView)
            holder.initialsView.text = getInitial(portal)

            portal.squareLogoUrl.let { logoUrl ->
                if (!TextUtils.isEmpty(logoUrl)) {
                    // DiskCacheStrategy.ALL caches both the source and the transformed image, so
                    // rebinding the same logo can hit the disk cache.
                    val mxIcon = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    Glide.with(holder.itemView.context).load(logoUrl).apply(mxIcon)
                        .into(LogoTarget(holder))
                }
            }

            if (isPendingPortal) {
                holder.checkBox.visibility = View.GONE
                holder.joinButton.visibility = View.VISIBLE
                holder.joinButton.setOnClickListener { view ->
                    onItemActionClicked(
                        portalAccount,
                        portal,
                        view
                    )
                }
            } else {
                holder.checkBox.visibility = View.VISIBLE
                holder.joinButton.visibility = View.GONE
                // The check state is restored from selectedPortals on each bind, so it follows the
                // adapter's data and not the old view.
                holder.checkBox.isChecked = containsPortal(portal)
                holder.checkBox.isClickable = false
                holder.itemView.setOnClickListener { view ->
                    onItemToggled(
                        holder,
                        portal,
                        view
                    )
                }
            }
        }

        /**
         * An empty payload list falls back to the full bind. Otherwise only the enabled state is
         * updated: the Join button on pending rows, and the checkbox and row click on selectable
         * rows.
         */
        override fun onBindViewHolder(
            holder: PortalViewHolder,
            position: Int,
            payloads: List<Any>
        ) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads)
            } else {
                for (payload in payloads) {
                    // Compares by toString so that any payload object whose text matches the
                    // marker sent by setItemsEnabled is accepted.
                    if (payload.toString() == "payload_set_enabled") {
                        if (isPendingPortal) {
                            holder.joinButton.isEnabled = enabled
                        } else {
                            holder.checkBox.isEnabled = enabled
                            holder.itemView.isClickable = enabled
                        }
                    }
                }
            }
        }

        /**
         * Appends rather than replaces and redraws the whole list; calling it twice with the same
         * portals shows duplicates.
         */
        fun addPortals(portals: Collection<PortalAccount>) {
            this.portals.addAll(portals)
            notifyDataSetChanged()
        }

        /**
         * Returns the live list, not a copy. Callers see later toggles, and the fragment iterates
         * it directly.
         */
        fun getSelectedPortals(): List<GroupObject> {
            return selectedPortals
        }

        /**
         * Skips the notification when the flag is unchanged. Otherwise it sends one range update
         * over all rows, carrying the payload that the partial onBindViewHolder recognizes.
         */
        fun setItemsEnabled(enabled: Boolean) {
            if (this.enabled != enabled) {
                this.enabled = enabled
                notifyItemRangeChanged(0, portals.size, "payload_set_enabled")
            }
        }

        /**
         * Looks up every child view once at creation. Both item layouts need all seven ids, since
         * none of these lookups is nullable.
         */
        class PortalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.tv_title)
            val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
            val initialsView: TextView = itemView.findViewById(R.id.tv_initials)
            val logoView: ImageView = itemView.findViewById(R.id.iv_logo)
            val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
            val accessoryView: ImageView = itemView.findViewById(R.id.iv_accessory)
            val joinButton: Button = itemView.findViewById(R.id.btn_join)
        }
    }
}
