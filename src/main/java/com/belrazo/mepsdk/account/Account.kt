/*
 * Runs the last step of account deletion. The user must turn on all three switches before the
 * delete button is enabled. Pressing the button passes the email, phone and verification code
 * stored in the fragment arguments to the view model's delete request. The delete-result LiveData
 * then drives the screen: while the request runs, a progress view replaces the button and the
 * switches are locked. On failure, or on a null or unlisted status, the controls come back.
 * newInstance writes the arguments under the companion's keys, and onDeleteClick reads them back
 * under the same keys.
 */
package com.belrazo.mepsdk.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.account2.AccountViewModel
import app.chatdata.Resource
import app.image.ViewModelFactory
import app.mvp.MxFragment
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.mepsdk.R

class Account: MxFragment() {

    /**
     * The view model is created on first access and scoped to this fragment through the default
     * factory; onViewCreated is the first place that touches it.
     */
    private val viewModel: AccountViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getDefaultInstance())[AccountViewModel::class.java]
    }

    // <editor-fold desc="Components">
    private lateinit var switch1: MaterialSwitch
    private lateinit var switch2: MaterialSwitch
    private lateinit var switch3: MaterialSwitch
    private lateinit var deleteButton: Button
    /**
     * Assigned at the end of onViewCreated, after the switches and the delete button.
     */
    private lateinit var progressBar: View
    // </editor-fold>

    private fun updateDeleteButton() {
        // The button is enabled only when every switch is checked; for example, checked, checked,
        // unchecked leaves it disabled.
        deleteButton.isEnabled = switch1.isChecked && switch2.isChecked && switch3.isChecked
    }

    private fun observeState() {
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed; the
        // next onViewCreated registers it again.
        viewModel.deleteResultLiveData.observe(viewLifecycleOwner) { b ->
            when (b?.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }
                // Because this branch changes nothing, the progress view stays visible and the
                // switches stay locked after a completed delete.
                Resource.ResourceStatus.COMPLETED -> {
                    // No UI change on completion
                }
                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                }
                else -> {
                    hideFloatingView()
                }
            }
        }
    }

    /**
     * Any key that is absent from the arguments, or missing arguments altogether, reaches
     * deleteMyAccount as null.
     */
    private fun onDeleteClick(v: View) {
        val email = arguments?.getString(KEY_EMAIL)
        val phone = arguments?.getString(KEY_PHONE)
        val verificationCode = arguments?.getString(KEY_VERIFICATION_CODE)
        viewModel.deleteMyAccount(email, phone, verificationCode)
    }

    private fun onNavigateBackClick(v: View) {
        // Going through the dispatcher lets any registered back callbacks run before the default
        // back handling.
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * All three switch handlers ignore their parameters and only recompute the button state.
     */
    private fun onSwitch1Changed(view: CompoundButton, isChecked: Boolean) {
        updateDeleteButton()
    }

    private fun onSwitch2Changed(view: CompoundButton, isChecked: Boolean) {
        updateDeleteButton()
    }

    private fun onSwitch3Changed(view: CompoundButton, isChecked: Boolean) {
        updateDeleteButton()
    }

    /**
     * Puts the screen in its busy state: the button is removed from the layout and the switches
     * are locked, so the confirmation cannot change while a request runs.
     */
    override fun ensureFloatView() {
        progressBar.visibility = View.VISIBLE
        deleteButton.visibility = View.GONE
        switch1.isEnabled = false
        switch2.isEnabled = false
        switch3.isEnabled = false
    }

    /**
     * Reverses ensureFloatView. The button is shown again but keeps whatever enabled state
     * updateDeleteButton last set.
     */
    override fun hideFloatingView() {
        progressBar.visibility = View.GONE
        deleteButton.visibility = View.VISIBLE
        switch1.isEnabled = true
        switch2.isEnabled = true
        switch3.isEnabled = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_do_delete_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeState()

        view.findViewById<Toolbar>(R.id.toolbar_delete_account).setNavigationOnClickListener {
            onNavigateBackClick(it)
        }

        // The title is formatted with the display name of the view model's group object.
        view.findViewById<TextView>(R.id.tv_delete_account_title).text =
            getString(R.string.Are_you_sure_you_want_to_delete_your_account_for_x,
                viewModel.groupObject.displayName)

        switch1 = view.findViewById(R.id.switch_delete_account_note1)
        switch2 = view.findViewById(R.id.switch_delete_account_note2)
        switch3 = view.findViewById(R.id.switch_delete_account_note3)

        switch1.setOnCheckedChangeListener { button, isChecked ->
            onSwitch1Changed(button, isChecked)
        }
        switch2.setOnCheckedChangeListener { button, isChecked ->
            onSwitch2Changed(button, isChecked)
        }
        switch3.setOnCheckedChangeListener { button, isChecked ->
            onSwitch3Changed(button, isChecked)
        }

        deleteButton = view.findViewById<Button>(R.id.btn_delete_account_delete).apply {
            setOnClickListener {
                onDeleteClick(it)
            }
        }

        // Sets the button's enabled state once, so it matches the switches' state when the view is
        // built and not only after a change.
        updateDeleteButton()

        progressBar = view.findViewById(R.id.layout_delete_account_progressbar)

    }

    companion object Factory {
        private const val KEY_EMAIL = "email"
        private const val KEY_PHONE = "phone"
        private const val KEY_VERIFICATION_CODE = "verification_code"

        /**
         * Use this factory method to create a new instance of
         * [Account] using the provided parameters.
         *
         * @return A new instance of fragment [Account].
         */
        fun newInstance(email: String?, phoneNumber: String?, verificationCode: String): Fragment {
            val fragment = Account()
            val args = Bundle()
            // A null email or phone is left out of the bundle, so getString in onDeleteClick
            // returns null for it.
            email?.let {
                args.putString(KEY_EMAIL, it)
            }
            phoneNumber?.let {
                args.putString(KEY_PHONE, it)
            }
            // The verification code is non-null in this signature, so it is always stored.
            args.putString(KEY_VERIFICATION_CODE, verificationCode)
            fragment.arguments = args
            return fragment
        }
    }
}
