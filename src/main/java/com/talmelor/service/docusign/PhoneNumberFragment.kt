/*
 * Collects a phone number for each signer or recipient whose first identity-verification input
 * option expects a phone number list, before the envelope flow moves on. Every method branches on
 * viewModel.isDocuSignMode(): when it is true, signers come from getCcRecipients(); otherwise
 * recipients come from getRecipients(). The activity-scoped NewEnvelopeViewModel supplies these
 * lists once, in onCreate, and the RecyclerView shows one row per entry. Each row writes its
 * number straight into that entry's first input option as phoneNumberList. The Next action view is
 * enabled only when no listed entry lacks a number, and it opens the preview or the new-envelope
 * page.
 */
package com.talmelor.service.docusign

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.UserNames
import app.mvp.MxFragment
import app.model.User
import app.signing.model.AnchorTagSignerVerification
import app.signing.model.PhoneNumber
import app.signing.model.RecipientListResponse
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView

class PhoneNumberFragment : MxFragment() {

    /**
     * Filled only in DocuSign mode; it holds the objects getCcRecipients() returns, and rows
     * change those objects in place rather than copies of them.
     */
    private val signers = mutableListOf<AnchorTagSignerVerification>()
    /**
     * Filled only outside DocuSign mode; as with signers, rows mutate the held objects directly.
     */
    private val recipients = mutableListOf<RecipientListResponse.RecipientItem>()

    private lateinit var viewModel: NewEnvelopeViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var mNext: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so this page shares one NewEnvelopeViewModel with any other
        // fragment of the same activity that requests it.
        viewModel =
            ViewModelProvider(requireActivity())[NewEnvelopeViewModel::class.java]

        // Runs before the view and adapter exist, so getItemCount already sees the filtered lists
        // when the RecyclerView is set up.
        loadPhoneNumbers()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Drops any items already in the menu so that only this page's menu shows.
        menu.clear()

        inflater.inflate(R.menu.menu_content_library_sent, menu)

        // The item's action view is replaced by an ActionButtonView, so taps go to the click
        // listener below instead of onOptionsItemSelected.
        mNext = menu.findItem(R.id.menu_content_library_esign_next)
        ActionButtonView(requireContext()).apply {
                setText(getString(R.string.Next))
                setOnClickListener{
                    UIDeviceHelper.hideKeyboard(requireActivity())
                    showNextScreen()
                }
            }
            .also { mNext.actionView = it }

        // mNext must be assigned before this call because updateNextEnabled reads it; this sets
        // the initial enabled state from the numbers already stored.
        updateNextEnabled()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_enter_phone_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Enabling the options menu here means onCreateOptionsMenu, and with it mNext, comes after
        // view creation.
        this.setHasOptionsMenu(true)

        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.rc_enter_phone_number)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = PhoneNumberAdapter()
    }

    /**
     * Rebuilds only the list for the current mode and leaves the other untouched. It keeps entries
     * whose first input option has valueType "PhoneNumberList", and in recipient mode it also
     * drops disabled recipients. For example, recipients A (PhoneNumberList, enabled), B
     * (PhoneNumberList, disabled) and C (no identity verification) leave only A.
     */
    fun loadPhoneNumbers(): Unit {
        if (viewModel.isDocuSignMode()) {
            signers.clear()
            signers.addAll(viewModel.getCcRecipients().filter { signer ->
                val option = signer.verification.inputOptions?.firstOrNull()
                option?.valueType == "PhoneNumberList"
            })
        } else {
            recipients.clear()
            recipients.addAll(viewModel.getRecipients().filter { recipientItem ->
                val option =
                    recipientItem.identityVerification?.inputOptions?.firstOrNull()
                option?.valueType == "PhoneNumberList" && !recipientItem.disabled
            })
        }
    }

    // Next stays disabled while any entry still has no phone number
    private fun updateNextEnabled() {
        // Counts an entry as empty when its first option is missing or its phoneNumberList is null
        // or empty; with no entries at all, any() is false and Next is enabled.
        val empty = if (viewModel.isDocuSignMode()) {
            signers.any { signer ->
                val option = signer.verification?.inputOptions?.firstOrNull()
                option?.phoneNumberList.isNullOrEmpty()
            }
        } else {
            recipients.any { recipientItem ->
                val option = recipientItem.identityVerification?.inputOptions?.firstOrNull()
                option?.phoneNumberList.isNullOrEmpty()
            }
        }

        mNext.actionView?.isEnabled = !empty
    }

    private fun showNextScreen() {
        if (viewModel.isDocuSignMode()) {
            // In DocuSign mode the view model's data is loaded before the preview fragment is
            // built from it.
            viewModel.loadInitialData()

            val fragment = EnvelopePreviewFragment.FACTORY.createFragment(viewModel)

            // add rather than replace keeps this page alive beneath the new one, and the back
            // stack entry lets Back return here.
            parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment, "fragment_new_envelope")
                .addToBackStack(null)
                .commit()
        } else {
            // Outside DocuSign mode the new-envelope page is opened for the view model's source
            // binder id.
            val fragment =
                NewEnvelopeFragment.create2(viewModel.getSourceBinderId2())

            parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment, "fragment_new_envelope")
                .addToBackStack(null)
                .commit()
        }
    }

    private inner class PhoneNumberAdapter :
        RecyclerView.Adapter<PhoneNumberAdapter.PhoneNumberViewHolder>() {

        override fun getItemCount(): Int {
            // Follows the same mode flag as loadPhoneNumbers, so the count matches the list the
            // rows index into.
            return if (viewModel.isDocuSignMode()) signers.size else recipients.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneNumberViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_enter_phone_number, parent, false)
            return PhoneNumberViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: PhoneNumberViewHolder, position: Int) {
            holder.bind(position)
        }

        inner class PhoneNumberViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            private val coverView: MXCoverView = itemView.findViewById(R.id.signer_cover)
            private val badgeView: AppCompatImageView = itemView.findViewById(R.id.iv_external_badge)
            private val signerName: AppCompatTextView = itemView.findViewById(R.id.tv_signer_name)

            private val addExtension: MaterialButton = itemView.findViewById(R.id.btn_add_extension)
            private val phoneNumberLayout: EditPhoneNumberView = itemView.findViewById(R.id.phone_number_layout)
            private val phoneExtLayout: TextInputLayout = itemView.findViewById(R.id.phone_ext_layout)
            private val phoneExtEditText: TextInputEditText = itemView.findViewById(R.id.phone_ext_et)
            private var extWatcher: TextWatcher? = null

            /**
             * Runs once per holder rather than per bind: the hint, the fragment manager and the
             * extension button's reveal behaviour do not depend on the row's data.
             */
            init {
                phoneNumberLayout.setHint(getString(R.string.Phone_Number) + "*")
                phoneNumberLayout.setFragmentManager(parentFragmentManager)

                addExtension.setOnClickListener{
                    phoneExtLayout.visibility = View.VISIBLE
                    addExtension.visibility = View.GONE
                }
            }

            fun bind(position: Int) {
                // The old watcher is removed before the text is cleared, so setText("") cannot
                // write an empty extension into the number object a previous bind captured.
                extWatcher?.let { phoneExtEditText.removeTextChangedListener(it) }
                extWatcher = null
                phoneExtEditText.setText("")

                // Both watchers below capture this variable, so a number created by the phone
                // watcher later receives extension edits too.
                var dsPhoneNumber: PhoneNumber? = null
                var signerVerification: AnchorTagSignerVerification? = null
                var recipient: RecipientListResponse.RecipientItem? = null

                var user: User? = null
                if (viewModel.isDocuSignMode()) {
                    signerVerification = signers[position]
                    // The user is found by matching userId among the assignees; if there is no
                    // match, user is null and all the row setup below is skipped.
                    user = viewModel.assignees.find { it.assignee?.userId == signerVerification.userId }?.assignee

                    // Only the first phone number of the first input option is shown and edited.
                    dsPhoneNumber =
                        signerVerification.verification.inputOptions?.firstOrNull()?.phoneNumberList?.firstOrNull()
                } else {
                    recipient = recipients[position]
                    user = viewModel.getSignerFor(recipient)

                    dsPhoneNumber =
                        recipient.identityVerification?.inputOptions?.firstOrNull()?.phoneNumberList?.firstOrNull()
                }

                // Without a user, the row keeps whatever a recycled holder last displayed and gets
                // no phone watcher; only the extension watcher is attached.
                if (user != null) {
                    CoverLoader.showUserAvatarFor(coverView, user, false)
                    signerName.text = UserNames.getPlainContactName(user)
                    badgeView.visibility = if (user.isGuest) View.VISIBLE else View.GONE

                    // A stored number is rebuilt as E.164 from its country code and national
                    // number, e.g. countryCode "1" and number "4155550123" give region "US" and
                    // "+14155550123". If toInt or parsing throws, the trace is printed and the
                    // field stays blank, but the extension is still loaded.
                    if (dsPhoneNumber != null) {
                        dsPhoneNumber?.let { current ->
                            try {
                                val phoneNumberUtil = PhoneNumberUtil.getInstance()
                                val regionCode =
                                    phoneNumberUtil.getRegionCodeForCountryCode(current.countryCode.toInt())
                                val phone =
                                    phoneNumberUtil.parse(current.number, regionCode)

                                val e164Number =
                                    phoneNumberUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164)

                                phoneNumberLayout.setE164PhoneNumber(e164Number)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // extWatcher is null at this point, so loading the extension does not
                            // write it back.
                            phoneExtEditText.setText(current.extension ?: "")
                        }
                    } else if (!user.phoneNumber.isNullOrEmpty()) {
                        phoneNumberLayout.setE164PhoneNumber(user.phoneNumber)

                        dsPhoneNumber =
                            PhoneNumber(phoneNumberLayout.phoneNumber.countryCode.toString(), phoneNumberLayout.phoneNumber.nationalNumber.toString(), phoneExtEditText.text.toString())

                        applyPhoneNumbers(signerVerification, recipient, arrayListOf(dsPhoneNumber!!))

                        updateNextEnabled()
                    }

                    // The extension field is shown only when it has text; otherwise the
                    // add-extension button takes its place.
                    if (phoneExtEditText.text.toString().isEmpty()) {
                        phoneExtLayout.visibility = View.GONE
                        addExtension.visibility = View.VISIBLE
                    } else {
                        phoneExtLayout.visibility = View.VISIBLE
                        addExtension.visibility = View.GONE
                    }

                    // A valid number updates the existing object in place, keeping its extension,
                    // or creates one carrying the current extension text; the result is then
                    // stored as a one-element list. An invalid number shows an error and sets the
                    // list to null, which disables Next.
                    phoneNumberLayout.setPhoneNumberWatcher { parsedNumber ->
                        if (phoneNumberLayout.isValidNumber()) {
                            phoneNumberLayout.setNumberInputLayoutError("")

                            if (dsPhoneNumber != null) {
                                dsPhoneNumber!!.countryCode =
                                    parsedNumber.countryCode.toString()

                                dsPhoneNumber!!.number = parsedNumber.nationalNumber.toString()
                            } else {
                                dsPhoneNumber =
                                    PhoneNumber(parsedNumber.countryCode.toString(), parsedNumber.nationalNumber.toString(), phoneExtEditText.text.toString())
                            }

                            applyPhoneNumbers(
                                signerVerification,
                                recipient,
                                arrayListOf(dsPhoneNumber!!)
                            )
                        } else {
                            phoneNumberLayout.setNumberInputLayoutError(
                                getString(
                                    R.string.Please_enter_a_valid_phone_number
                                )
                            )

                            applyPhoneNumbers(signerVerification, recipient, null)
                        }

                        updateNextEnabled()
                    }
                }

                // A new listener is added on every bind after the previous one is removed, so a
                // recycled row only writes the extension into the object this bind captured.
                phoneExtEditText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // Only an existing number object takes the extension; while dsPhoneNumber
                        // is null, typing is not stored until a valid number creates one from the
                        // field's current text.
                        dsPhoneNumber?.extension = s.toString()
                    }
                }.also { extWatcher = it })
            }
        }

        /**
         * Writes the same list to whichever of signer and recipient is non-null; in a given mode
         * the other one is null, and a null list marks the entry as lacking a number.
         */
        private fun applyPhoneNumbers(
            signer: AnchorTagSignerVerification?,
            recipient: RecipientListResponse.RecipientItem?,
            phoneNumbers: List<PhoneNumber>?
        ) {
            signer?.verification?.inputOptions?.firstOrNull()?.phoneNumberList = phoneNumbers

            recipient?.identityVerification?.inputOptions?.firstOrNull()?.phoneNumberList = phoneNumbers
        }
    }

    companion object {
        /**
         * The arguments bundle is empty, and nothing in the fragment reads arguments.
         */
        fun createInstance(): PhoneNumberFragment {
            val args = Bundle()

            val fragment = PhoneNumberFragment()
            fragment.arguments = args
            return fragment
        }

        /** The same page under the name the assignee step opens it by (EnterPhoneNumberFragment). */
        fun newInstance(): PhoneNumberFragment = createInstance()
    }
}
