/*
 * Collects phone numbers for signers who have none and lets optional meeting accounts be connected
 * before the flow moves on to its details step. One RecyclerView stacks three adapters through a
 * ConcatAdapter: a fixed header, a phone section for signers without a number, and one row per
 * meeting component. Every phone edit is written into the matching actions held by the
 * activity-scoped CreateFlowViewModel, and each write rechecks whether Next may be enabled.
 * Connecting an account runs through onServiceUnavailable, which records the chosen component,
 * fetches a token and launches the OAuth activity whose result is matched back to that component.
 */
package com.belrazo.binder.ui.flowlibrary

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import android.os.Bundle
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.flow.CreateFlowViewModel
import app.image.SnackbarUtils
import app.image.UserNames
import app.meeting.connection.AccountConnectionFragment
import app.meeting.connection.MeetComponent
import app.meeting.connection.MeetComponentFactory
import app.model.User
import app.mvp.MxFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.registerForAuthResult
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.util.Log

/**
 * Passes itself to each meeting component's showStartView, and takes the onServiceSelected and
 * onServiceUnavailable callbacks from MeetComponent.ServiceListener.
 */
class ConnectIntegrationAccountFragment : MxFragment(), MeetComponent.ServiceListener {

    companion object {
        fun newInstance(): Fragment {
            return ConnectIntegrationAccountFragment()
        }

    }

    /**
     * Internal so PhoneExtTextWatcher can reach the session data; it must be assigned before any
     * adapter is built, because SignerPhoneAdapter reads it in its init block.
     */
    internal lateinit var viewModel: CreateFlowViewModel
    /**
     * The component whose connection is in progress, set in onServiceUnavailable and read by both
     * OAuth result callbacks.
     */
    private var meetComponent: MeetComponent? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var headerAdapter: HeaderAdapter
    private lateinit var dsIDVPhoneNumberAdapter: SignerPhoneAdapter
    private lateinit var integrationAccountAdapter: IntegrationAccountAdapter
    /**
     * Stays null until onCreateOptionsMenu runs, so updateNextButtonState calls made before then
     * change nothing.
     */
    private var nextMenuItem: MenuItem? = null
    /**
     * One component per role name, rebuilt by loadAccounts; both the account rows and
     * saveAndGoToBasicInfo read from this list.
     */
    private val accounts: MutableList<MeetComponent> = mutableListOf()

    // "Next" is disabled while any signer still lacks a phone number
    private fun updateNextButtonState() {
        // Collects every action from every session status of every signer into one list.
        val allActions = viewModel.getSessionStatusLiveData().values
            .flatten()
            .flatMap { it.transaction.actions }

        // Shadow actions are each checked on their own, while non-shadow actions are judged per
        // sequence.
        val (shadowActions, nonShadowActions) = allActions.partition { it.isFromShadow }

        // In each sequence the first action with a non-blank number stands for the group. For
        // example, a group of A ("") and B ("4155550123") passes through B, but a group holding
        // only C ("") disables Next, as does any shadow action with an empty number.
        val hasEmptyPhoneNumber =
            shadowActions.any { it.dsPhoneNumber.isEmpty() } ||
                nonShadowActions
                    .groupBy { it.sequence }
                    .map { (_, actions) -> actions.find { !it.dsPhoneNumber.isBlank() } ?: actions.first() }
                    .any { it.dsPhoneNumber.isEmpty() }

        // Only the action view is enabled or disabled; the menu item itself stays enabled.
        nextMenuItem?.actionView?.isEnabled = !hasEmptyPhoneNumber
    }

    /**
     * Results are matched against the component picked in onServiceUnavailable() by its title. A result for
     * another service is ignored.
     */
    private val oauthLauncher = registerForAuthResult(this, { authResult ->
        if (TextUtils.equals(authResult!!.service, meetComponent?.title)) {
            meetComponent!!.connect(false)
            SnackbarUtils.showFromResource(
                requireActivity().window.decorView,
                R.string.connected_successfully,
                -1
            )
        }
    }, AuthFailureHandler::onAuthFailed) {
        // Runs when the auth flow does not report success. It assumes onServiceUnavailable() has already set
        // meetComponent.
        meetComponent!!.updateSubtitleView()
    }


    private fun loadAccounts() {
        // Clearing first keeps the list from doubling when the view is created again over the same
        // fragment instance.
        accounts.clear()
        for (serviceType in viewModel.getRoleNames()) {
            val component = MeetComponentFactory.createComponentForService(
                requireContext(),
                serviceType,
                MeetComponent.MeetComponentFrom.MEET_REQUEST_PREPARE_ACCOUNT
            )
            accounts.add(component)
        }
        // The whole list was replaced, so the account section is redrawn in full.
        integrationAccountAdapter.refresh()
    }

    private fun onNextClicked(view: View) {
        // The clicked view is not used; the button and the options item both end up here.
        saveAndGoToBasicInfo()
    }

    private fun saveAndGoToBasicInfo() {
        // Only components that return meet options are registered, keyed by their subtitle; the
        // others are skipped.
        accounts.forEach { component ->
            val options = component.getMeetOptions()
            if (options != null) {
                viewModel.registerAccountAuth(
                    component.getSubtitle(),
                    options
                )
            }
        }
        // The keyboard is hidden before the next screen is added on top.
        UIDeviceHelper.hideKeyboard(requireActivity())
        val addBasicInfoFragment = AddDetailsFragment.newInstance()
        // add keeps this fragment underneath, and the back stack entry brings it back when Back is
        // pressed.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, addBasicInfoFragment, "add_basic_info")
            .addToBackStack(null)
            .commit()
    }

    override fun onServiceSelected(sessionServiceType: String) {
        //navigate to AccountConnectionFragment
        val fragment = AccountConnectionFragment.factory.newInstance(sessionServiceType)
        // Assigning a new Bundle replaces any arguments the factory set, so both keys are supplied
        // here.
        fragment.arguments = Bundle().apply {
            putBoolean("is_show_toolbar", false)
            putString("arg_meet_service_type", sessionServiceType)
        }
        // This uses the activity's fragment manager, unlike saveAndGoToBasicInfo, which uses
        // parentFragmentManager.
        requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onServiceUnavailable(sessionServiceType: String) {
        Log.d("ConnectIntegrationAccountFragment", "connect: ")
        // The service type is matched against a component's subtitle, and the match is stored so
        // the OAuth result can be compared against its title.
        meetComponent = accounts.firstOrNull { it.getSubtitle() == sessionServiceType }
        // A token is fetched asynchronously before the OAuth activity can be launched.
        MyProfileInteractorImpl.generateAccessToken(object : ResultCallback2<String> {
            override fun onResult(token: String?) {
                // The isAdded check stops a late callback from calling requireActivity after the
                // fragment has been detached.
                if (token != null && isAdded) {
                    oauthLauncher.launch(
                        OAuthActivity.createIntent(
                            requireActivity(),
                            meetComponent?.title ?: "",
                            token,
                            null,
                            null
                        )
                    )
                }
            }

            // A token failure is logged and, if the fragment still has a context, shown as a
            // generic alert; the OAuth activity is not launched.
            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    "ConnectIntegrationAccountFragment",
                    "generateAccessToken: errorCode=$errorCode, message=$message"
                )
                val ctx = context ?: return
                AndroidUtils.showSomethingWentWrongAlert(ctx, null)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items already in the menu, so Next is the only item this
        // fragment shows.
        menu.clear()
        // Group 5 and id 1000 are the values onOptionsItemSelected checks to recognise Next.
        nextMenuItem = menu.add(5, 1000, 0, R.string.Next)
        if (nextMenuItem != null) {
            // A custom action view takes the taps, so clicks go to onNextClicked instead of
            // onOptionsItemSelected.
            val actionView = ActionButtonView(requireContext())
            actionView.text = getString(R.string.Next)
            actionView.setOnClickListener { v -> onNextClicked(v) }
            nextMenuItem!!.actionView = actionView
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Applies the current phone state now that the item exists, since earlier checks had no
        // item to update.
        updateNextButtonState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_flow_connect_integration_account, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each component is cleared with the view, but the list keeps them until loadAccounts
        // rebuilds it.
        accounts.forEach { component ->
            component.clear()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items outside group 5 are passed straight on; within the group, only id 1000 saves and
        // navigates.
        if (item.groupId != 5) {
            return super.onOptionsItemSelected(item)
        }
        if (item.itemId == 1000) {
            saveAndGoToBasicInfo()
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Menu creation is requested here, so onCreateOptionsMenu runs after the view is set up.
        super.setHasOptionsMenu(true)
        // The model is scoped to the activity, so it is shared with the other fragments of the
        // same activity.
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)

        recyclerView = view.findViewById(R.id.rv_review_confirm)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        headerAdapter = HeaderAdapter()
        dsIDVPhoneNumberAdapter = SignerPhoneAdapter()
        integrationAccountAdapter = IntegrationAccountAdapter()

        // The order of addAdapter sets the order on screen: header, then phone section, then
        // accounts.
        concatAdapter = ConcatAdapter()
        concatAdapter.addAdapter(headerAdapter)
        concatAdapter.addAdapter(dsIDVPhoneNumberAdapter)
        concatAdapter.addAdapter(integrationAccountAdapter)

        recyclerView.adapter = concatAdapter

        // The accounts are loaded only after integrationAccountAdapter exists, because
        // loadAccounts refreshes it.
        loadAccounts()
    }

    private inner class HeaderAdapter :
        RecyclerView.Adapter<HeaderAdapter.HeaderViewHolder>() {

        /**
         * A single static header row that needs no binding.
         */
        override fun getItemCount(): Int = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_create_workspace_review_confirm_header, parent, false)
            return HeaderViewHolder(view)
        }

        override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        }

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    internal inner class SignerPhoneAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Both lists are fixed when the adapter is built; later phone entry does not move a signer
         * from one list to the other.
         */
        private val signersWithoutPhone: List<User>
        private val signersWithPhone: List<User>

        init {
            // The signers are the keys of the session status map.
            val signers = viewModel.getSessionStatusLiveData().keys
            signersWithoutPhone =
                signers.filter { TextUtils.isEmpty(it.phoneNumber) }
            signersWithPhone = signers.filter { !TextUtils.isEmpty(it.phoneNumber) }
            // Each signer who already has a number gets it copied into every action assigned to
            // them, so Next does not wait on them.
            signersWithPhone.forEach { signer ->
                viewModel.getSessionStatusLiveData()[signer]?.forEach { sessionStatus ->
                    sessionStatus.transaction.actions.forEach { action ->
                        val assignee = action.assignee
                        if (isAssignedTo(signer, assignee)) {
                            try {
                                // The stored number is split by libphonenumber; for example,
                                // "+14155550123" gives country code "1" and national number
                                // "4155550123".
                                val phoneNumber = PhoneNumberUtil.getInstance()
                                    .parse(signer.phoneNumber, "")
                                action.dsPhoneNumber = phoneNumber.nationalNumber.toString()
                                action.phoneCountryCode = phoneNumber.countryCode.toString()
                            } catch (e: Exception) {
                                // A number that fails to parse is logged, and its actions are left
                                // unchanged.
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }

        /**
         * Public wrapper so PhoneExtTextWatcher, which lives outside this class, can use the same
         * matching rule.
         */
        fun matchesSigner(signer: User, assignee: String): Boolean {
            return isAssignedTo(signer, assignee)
        }

        // Resolves a "${name}" assignee through the role map first, then through the flow variables
        private fun isAssignedTo(signer: User, assignee: String): Boolean {
            // A role matches when the assignee is its key wrapped as "${key}"; for example, the
            // key Buyer matches the assignee "${Buyer}".
            val roleName = viewModel.getRoleMap().keys.firstOrNull { "\${$it}" == assignee }
            // When no role matches, the first flow variable whose wrapped name equals the assignee
            // supplies the user or team.
            val user = if (roleName == null) {
                val variable = viewModel.flowList
                    .flatMap { it.data.variables }
                    .firstOrNull { "\${${it.name}}" == assignee }
                variable?.userOrTeam?.item
            } else {
                viewModel.roleAssignees()[roleName]?.item
            }
            // A resolved item that is not a User, or no match at all, gives false.
            return (user as? User) == signer
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_use_flow_template_review_confirm_title, parent, false)
                PhoneAccountTitleViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_enter_phone_number, parent, false)
                SignerPhoneViewHolder(view)
            }
        }

        /**
         * Adds one title row above the signers, or shows nothing when every signer has a number;
         * for example, two signers give three rows.
         */
        override fun getItemCount(): Int =
            if (signersWithoutPhone.isEmpty()) 0 else signersWithoutPhone.size + 1
        override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

        /**
         * Row 0 is the title; rows 1 and up map to signersWithoutPhone[position - 1].
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is PhoneAccountTitleViewHolder) {
                holder.titleText.text = getString(R.string.Add_Phone_Numbers_for_DocuSign_Verification)
            } else {
                (holder as SignerPhoneViewHolder).bind(signersWithoutPhone[position - 1])
            }
        }

        private inner class PhoneAccountTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleText: AppCompatTextView = itemView.findViewById(R.id.tv_for_phone_account)
        }

        inner class SignerPhoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val coverView: MXCoverView = itemView.findViewById(R.id.signer_cover)
            private val externalBadge: AppCompatImageView = itemView.findViewById(R.id.iv_external_badge)
            private val signerName: AppCompatTextView = itemView.findViewById(R.id.tv_signer_name)
            private val addExtensionButton: MaterialButton = itemView.findViewById(R.id.btn_add_extension)
            private val phoneNumberView: EditPhoneNumberView = itemView.findViewById(R.id.phone_number_layout)
            private val phoneExtLayout: TextInputLayout = itemView.findViewById(R.id.phone_ext_layout)
            val phoneExtEditText: TextInputEditText = itemView.findViewById(R.id.phone_ext_et)
            private var phoneExtWatcher: TextWatcher? = null

            init {
                // The asterisk marks the number as required.
                phoneNumberView.setHint(getString(R.string.Phone_Number) + "*")
                phoneNumberView.setFragmentManager(parentFragmentManager)
                addExtensionButton.setOnClickListener { view -> showPhoneExtInput(view) }
            }

            private fun showPhoneExtInput(view: View) {
                phoneExtLayout.visibility = View.VISIBLE
                addExtensionButton.visibility = View.GONE
            }

            /**
             * Every edit rewrites all actions matched to this signer, so the number lives in the
             * model, not in the view.
             */
            private fun onPhoneNumberChanged(signer: User, adapter: SignerPhoneAdapter, number: Phonenumber.PhoneNumber) {
                val isValid = phoneNumberView.isValidNumber
                // An invalid number empties the country code and the number, which makes
                // updateNextButtonState disable Next.
                if (!isValid) {
                    phoneNumberView.setNumberInputLayoutError(getString(R.string.Please_enter_a_valid_phone_number))
                    viewModel.getSessionStatusLiveData()[signer]?.forEach { sessionStatus ->
                        sessionStatus.transaction.actions.forEach { action ->
                            if (adapter.matchesSigner(signer, action.assignee)) {
                                action.phoneCountryCode = ""
                                action.dsPhoneNumber = ""
                            }
                        }
                    }
                } else {
                    phoneNumberView.setNumberInputLayoutError("")
                    viewModel.getSessionStatusLiveData()[signer]?.forEach { sessionStatus ->
                        sessionStatus.transaction.actions.forEach { action ->
                            if (adapter.matchesSigner(signer, action.assignee)) {
                                action.phoneCountryCode = number.countryCode.toString()
                                action.dsPhoneNumber = number.nationalNumber.toString()
                                // The extension is saved together with the number, so it is not
                                // lost if the number changes after the extension was typed.
                                action.phoneNumberExt = phoneExtEditText.text.toString()
                            }
                        }
                    }
                }
                updateNextButtonState()
            }

            private fun onPhoneExtFocusChanged(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    // Posting defers the focus and scroll until after the current focus change has
                    // been handled.
                    phoneExtEditText.post { focusAndScrollTo() }
                }
            }

            private fun focusAndScrollTo() {
                phoneExtEditText.requestFocus()
                val parent = itemView.parent
                if (parent is RecyclerView) {
                    // Scrolls the list to this holder's row so the extension field can be seen.
                    parent.smoothScrollToPosition(position)
                }
            }

            fun bind(signer: User) {
                // The adapter reference is passed to the watchers so they use the same matching
                // rule as bind.
                val adapter = this@SignerPhoneAdapter

                CoverLoader.showUserAvatarFor(coverView, signer, false)
                signerName.text = UserNames.getPlainContactName(signer)
                externalBadge.visibility = if (signer.isGuest) View.VISIBLE else View.GONE

                val statuses = viewModel.getSessionStatusLiveData()[signer]
                // Looks for an action that already carries a number for this signer, so a rebound
                // row shows what was typed before.
                val existingAction = statuses
                    ?.flatMap { it.transaction.actions }
                    ?.firstOrNull {
                        !TextUtils.isEmpty(it.dsPhoneNumber) &&
                                adapter.matchesSigner(signer, it.assignee)
                    }

                var phoneNumber = ""
                var phoneExt: String? = ""
                if (existingAction != null) {
                    try {
                        val phoneNumberUtil = PhoneNumberUtil.getInstance()
                        // The country code is mapped to a region so the national number can be
                        // parsed again; for example, 44 gives "GB", and "2071838750" becomes
                        // "+442071838750".
                        val region = phoneNumberUtil.getRegionCodeForCountryCode(existingAction.phoneCountryCode.toInt())
                        val sdkPhoneNumber = phoneNumberUtil.parse(
                            existingAction.dsPhoneNumber,
                            region
                        )
                        phoneNumber =
                            phoneNumberUtil.format(sdkPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
                        // The extension is taken only when the stored number can be rebuilt.
                        phoneExt = existingAction.phoneNumberExt
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The watchers from an earlier bind are taken off before this signer's number and
                // extension are set, so nothing is written to the signer bound before.
                phoneNumberView.setPhoneNumberWatcher(null)
                phoneExtWatcher?.let { phoneExtEditText.removeTextChangedListener(it) }
                phoneExtWatcher = null
                phoneExtEditText.setText(phoneExt)
                // Falls back to the signer's own number when no action holds one.
                val effectivePhone = phoneNumber.ifEmpty { signer.phoneNumber }
                if (!TextUtils.isEmpty(effectivePhone)) {
                    phoneNumberView.setE164PhoneNumber(effectivePhone)
                    // Values are read back from the phone view after it is set, so the actions
                    // hold the view's own parsed code and national number.
                    statuses?.forEach { sessionStatus ->
                        sessionStatus.transaction.actions.forEach { action ->
                            if (adapter.matchesSigner(signer, action.assignee)) {
                                action.phoneCountryCode =
                                    phoneNumberView.phoneNumber.countryCode.toString()
                                action.dsPhoneNumber =
                                    phoneNumberView.phoneNumber.nationalNumber.toString()
                                action.phoneNumberExt = phoneExtEditText.text.toString()
                            }
                        }
                    }
                    updateNextButtonState()
                }
                // The extension field is shown only when it has text; otherwise the add button is
                // shown in its place.
                if (phoneExtEditText.text.toString().isEmpty()) {
                    phoneExtLayout.visibility = View.GONE
                    addExtensionButton.visibility = View.VISIBLE
                } else {
                    phoneExtLayout.visibility = View.VISIBLE
                    addExtensionButton.visibility = View.GONE
                }
                // The watchers are attached last, so setting the number and extension above does
                // not fire them.
                phoneNumberView.setPhoneNumberWatcher { number -> onPhoneNumberChanged(signer, adapter, number) }
                // The watcher from an earlier bind is removed above, so only the current signer
                // receives the extension.
                phoneExtWatcher = PhoneExtTextWatcher(this@ConnectIntegrationAccountFragment, signer, adapter, this)
                phoneExtEditText.addTextChangedListener(phoneExtWatcher)
                phoneExtEditText.setOnFocusChangeListener { view, hasFocus -> onPhoneExtFocusChanged(view, hasFocus) }
            }
        }
    }

    private inner class IntegrationAccountAdapter :
        RecyclerView.Adapter<IntegrationAccountAdapter.AccountViewHolder>() {

        /**
         * Adds one title row above the accounts when there are any; for example, three accounts
         * give four rows.
         */
        override fun getItemCount(): Int = if (accounts.isEmpty()) 0 else accounts.size + 1
        override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
            // Both layouts share AccountViewHolder, so views missing from a layout are looked up
            // as null.
            val layout = if (viewType == 0) {
                R.layout.item_use_flow_template_review_confirm_title
            } else {
                R.layout.item_use_flow_template_review_confirm_account
            }
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return AccountViewHolder(view)
        }

        override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
            if (position == 0) {
                // Row 0 only sets the section title.
                holder.accountLabel?.text =
                    getString(R.string.Connect_Meeting_Account_optional)
            } else {
                holder.container?.let {
                    // Each component draws its own start view into the row's container, with this
                    // fragment passed in.
                    accounts[position - 1].showStartView(it, this@ConnectIntegrationAccountFragment)
                }
                // The divider is hidden on the last row; with three accounts it shows on rows 1
                // and 2.
                holder.divider?.visibility =
                    if (position != accounts.size) View.VISIBLE else View.GONE
            }
        }

        fun refresh() {
            // Redraws the whole section, because loadAccounts replaces the entire list.
            notifyDataSetChanged()
        }

        inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * These lookups are nullable because the title layout and the account layout contain
             * different views.
             */
            val container : FrameLayout? = itemView.findViewById(R.id.account_container)
            val accountLabel: AppCompatTextView? = itemView.findViewById(R.id.tv_for_phone_account)
            val divider : MaterialDivider? = itemView.findViewById(R.id.account_divider)

        }
    }

}
