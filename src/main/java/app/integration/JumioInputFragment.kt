/*
 * Collects a data center, a workflow type and a client ID and secret, then either asks the view
 * model to validate them or goes straight to the action preview screen. Stored values become
 * localized dropdown labels when the view is built and are turned back into codes on Next. Every
 * text watcher and dropdown click re-checks whether the custom Next button is enabled. When the
 * view model already has a token, both credential fields show a twenty-asterisk mask that is wiped
 * once the data center or the other field changes. The view model's validation state drives the
 * progress bar, the error dialogs and, on success, the preview transaction.
 */
package app.integration

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import app.mvp.MxFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R

/**
 * Fragment for collecting Jumio integration credentials (data center, workflow type,
 * client ID, and client secret), validating them, and navigating to the action preview screen.
 *
 * This fragment handles credential validation, error display, and navigation between integration configuration and action preview.
 */
class JumioInputFragment : MxFragment() {
    /**
     * Set by the two credential watchers, also when a mask is cleared in code; while it stays
     * false, Next can skip validation if only the workflow type changed.
     */
    private var credentialsChanged = false
    private lateinit var viewModel: JumioIntegrationViewModel
    private lateinit var dataCenterView: AutoCompleteTextView
    private lateinit var workflowTypeView: AutoCompleteTextView
    private lateinit var typeInfoView: TextView
    private lateinit var clientIdView: TextView
    private lateinit var clientSecretView: TextView
    /**
     * Null until the options menu is built, so setNextEnabled calls made before then do nothing.
     */
    private var nextMenuItem: MenuItem? = null

    companion object {
        private val tag: String = JumioInputFragment::class.java.simpleName
        fun getTag() = tag

        /**
         * The view model is handed over through setViewModel rather than fragment arguments, so an
         * instance must get it this way before its view is created, or the lateinit read in
         * onViewCreated throws.
         */
        fun newInstance(
            viewModel: JumioIntegrationViewModel,
        ): JumioInputFragment {
            val fragment = JumioInputFragment()
            fragment.setViewModel(viewModel)
            return fragment
        }

        private val dataCenterLabels =
            arrayOf(
                R.string.US,
                R.string.Europe,
                R.string.Asia_Pacific,
            )
        /**
         * Order matters: dropdown positions index this array and are matched to descriptions in
         * updateTypeInfo (0 to 3).
         */
        private val workflowTypeLabels =
            arrayOf(
                R.string.ID_Capture_and_Storage,
                R.string.ID_Verification,
                R.string.ID_and_Identity_Verification,
                R.string.ID_Verification_Identity_Verification_Screening,
            )
    }

    private lateinit var dataCenters: List<String>
    private lateinit var workflowTypes: List<String>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_jumio_inputs, container, false)
        return rootView
    }

    /**
     * Replaces the whole menu with one Next item. Its initial enabled state comes from
     * areAllFieldsFilled, which reads the lateinit field views, so this needs onViewCreated to
     * have assigned them first.
     */
    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        super.onCreateOptionsMenu(menu, inflater)

        // Remove any existing items
        menu.clear()

        // Only add the "Next" item
        val item = menu.add(
            2023,
            1019,
            Menu.NONE,
            R.string.Next
        ).apply {
            // MenuItem.contentDescription needs API 26, so older devices get no description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                contentDescription = getString(R.string.Description_Next)
            }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        // Custom action view for the "Next" button
        val next = ActionButtonView(requireContext()).apply {
            // The item shows a custom action view, so taps arrive through this listener rather
            // than onOptionsItemSelected.
            setText(getString(R.string.Next))
            setOnClickListener { onNextClicked(it) }
            // initially disabled until all fields are non-empty
            isEnabled = areAllFieldsFilled()
        }
        item.actionView = next

        // Kept so the watchers and the validation observer can toggle the button later.
        nextMenuItem = item
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Runs once the view is torn down, so a re-created view's observer is not started from
        // this view's last validation result, such as a success that would reopen the preview.
        viewModel.resetValidationState()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        // Try to find the preview fragment if it already exists and update its ViewModel
        val previewFragment =
            parentFragmentManager.findFragmentByTag("ActionPreviewFragment")
        // When a preview is already on the stack, it is pointed at this fragment's view model so
        // both screens share one instance.
        if (previewFragment is ActionPreviewFragment) {
            previewFragment.viewModel = this.viewModel
        }
        dataCenters = dataCenterLabels.map { getString(it) }
        workflowTypes = workflowTypeLabels.map { getString(it) }
        // Data Center
        dataCenterView = view.findViewById(R.id.tv_data_center)
        dataCenterView.setAdapter(
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, dataCenters),
        )

        // Passing false stops the dropdown from filtering or opening. This runs before the watcher
        // is attached, so restoring the stored region does not clear the mask. An unknown region
        // yields an empty field, which keeps Next disabled.
        dataCenterView.setText(dataCenterToLabel(viewModel.getRegion()), false)

        dataCenterView.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Example: the stored region is "US" and the user picks the Europe label; this
                    // maps to "Europe", which differs from "US", so any mask is cleared and the
                    // credentials must be entered again.
                    if (labelToDataCenter(s.toString()) != viewModel.getRegion()) clearCredentialPlaceholders()
                    setNextEnabled()
                }
            },
        )
        // Reads typeInfoView, so it may only be called after that field is assigned below.
        fun updateTypeInfo(position: Int) {
            // Update the TextView based on the selected workflow type
            when (position) {
                0 -> typeInfoView.setText(R.string.Jumio_Workflow1_Description)
                1 -> typeInfoView.setText(R.string.Jumio_Workflow2_Description)
                2 -> typeInfoView.setText(R.string.Jumio_Workflow3_Description)
                3 -> typeInfoView.setText(R.string.Jumio_Workflow32_Description)
                else -> typeInfoView.setText(R.string.Jumio_Workflow1_Description)
            }
        }

        // Workflow Type
        typeInfoView = view.findViewById(R.id.tv_type_des)
        workflowTypeView = view.findViewById(R.id.tv_type)
        workflowTypeView.setAdapter(
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, workflowTypes),
        )
        val workflowName = workflowTypeToLabel(viewModel.getWorkflowType())
        workflowTypeView.setText(workflowName, false)
        // workflowTypeToLabel always returns one of the workflowTypes labels, falling back to the
        // first, so the index is normally 0 to 3; a -1 would still show the first description.
        updateTypeInfo(workflowTypes.indexOf(workflowName))  // Update the TextView based on the selected workflow type

        // The position is an index into workflowTypes and matches updateTypeInfo's cases.
        workflowTypeView.setOnItemClickListener { _, _, position, _ ->
            updateTypeInfo(position)  // Update the TextView based on the selected workflow type
            setNextEnabled()

        }


        // Client ID
        clientIdView = view.findViewById(R.id.tv_client_id)
        // Client Secret
        clientSecretView = view.findViewById(R.id.tv_client_secret)

        if (viewModel.hasToken()) {
            // Written before the watchers are attached, so showing the mask does not set
            // credentialsChanged or trigger clearing.
            clientIdView.text = "*".repeat(20)
            clientSecretView.text = "*".repeat(20)
        }
        // Client ID text watcher
        clientIdView.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Any edit, even deleting a character and retyping it, forces revalidation on
                    // Next. A field still holding the asterisk placeholder is cleared once the
                    // other field or the data center is changed, so it is never sent.
                    credentialsChanged = true
                    clearCredentialPlaceholders()
                    setNextEnabled()
                }
            },
        )

        // Client Secret text watcher
        clientSecretView.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Same handling as the client ID field. Example: the user edits the client ID
                    // while the secret still holds the mask; the secret is emptied, which fires
                    // this watcher, and its own clear call then finds nothing left to clear.
                    credentialsChanged = true
                    clearCredentialPlaceholders()
                    setNextEnabled()
                }
            },
        )

        // Both help icons open the same client ID description dialog.
        view.findViewById<TextInputLayout>(R.id.til_client_id)
            .setEndIconOnClickListener { onClientIdHelpClicked(it) }  // Show the description
        view.findViewById<TextInputLayout>(R.id.til_client_secret)
            .setEndIconOnClickListener { onClientSecretHelpClicked(it) }  // Show the description


        // Observe validation progress/result
        val progressView: ProgressBar = view.findViewById(R.id.cpi_progress)
        // State 1 shows the spinner and locks Next. Any other value hides the spinner and
        // re-checks the fields. Values not handled below, such as whatever the reset stores,
        // change nothing else.
        viewModel.validationState.observe(viewLifecycleOwner) { validationState ->
            when (validationState) {
                // Validation in progress
                1 -> {
                    progressView.visibility = View.VISIBLE
                    // Forced off so a second validation cannot start while one is running.
                    setNextEnabled(false)
                }

                else -> {
                    progressView.visibility = View.GONE
                    setNextEnabled()

                    // One builder with a Dismiss button serves all three error dialogs; on success
                    // it is built but never shown.
                    val alertDialogBuilder = MaterialAlertDialogBuilder(requireContext())
                        .setPositiveButton(R.string.Dismiss, null)
                    when (validationState) {
                        // Validated
                        2 -> {
                            openPreviewFragment()
                        }

                        // Invalid client ID or secret
                        31 -> {
                            alertDialogBuilder.setMessage(R.string.Client_ID_or_Secret_is_invalid).show()
                        }

                        // No network connection
                        32 -> {
                            alertDialogBuilder
                                .setTitle(R.string.No_internet_connection)
                                .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                                .show()
                        }

                        // Unexpected error
                        3 -> {
                            alertDialogBuilder
                                .setTitle(R.string.Something_went_wrong)
                                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                                .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the view model's region codes to localized labels; an unrecognised code gives "",
     * leaving the field empty.
     */
    private fun dataCenterToLabel(dc: String): String =
        when (dc) {
            "US" -> getString(R.string.US)
            "Europe" -> getString(R.string.Europe)
            "Asia Pacific" -> getString(R.string.Asia_Pacific)
            else -> ""
        }

    /**
     * Compares against localized strings, so only the three dropdown labels map back; any other
     * text gives "", which never equals a stored region that has a label.
     */
    private fun labelToDataCenter(label: String): String =
        when (label) {
            getString(R.string.US) -> "US"
            getString(R.string.Europe) -> "Europe"
            getString(R.string.Asia_Pacific) -> "Asia Pacific"
            else -> ""
        }

    /**
     * Unknown type codes fall back to the first label, so the workflow field is never empty on
     * load.
     */
    private fun workflowTypeToLabel(type: String): String =
        when (type) {
            "1" -> getString(R.string.ID_Capture_and_Storage)
            "2" -> getString(R.string.ID_Verification)
            "3" -> getString(R.string.ID_and_Identity_Verification)
            "32" -> getString(R.string.ID_Verification_Identity_Verification_Screening)
            else -> getString(R.string.ID_Capture_and_Storage)
        }

    /**
     * Unmatched text falls back to "1", the same default as workflowTypeToLabel.
     */
    private fun workflowLabelToType(label: String): String =
        when (label) {
            getString(R.string.ID_Capture_and_Storage) -> "1"
            getString(R.string.ID_Verification) -> "2"
            getString(R.string.ID_and_Identity_Verification) -> "3"
            getString(R.string.ID_Verification_Identity_Verification_Screening) -> "32"
            else -> "1"
        }

    /**
     *  Show a dialog to explain what Client ID and Client secret stands for
     */
    private fun onClientIdHelpClicked(view: View?) {
        // Both help handlers ignore the clicked view.
        showClientIdDescription()
    }

    /**
     *  Show a dialog to explain what Client ID and Client secret stands for
     */
    private fun onClientSecretHelpClicked(view: View?) {
        showClientIdDescription()
    }


    /**
     *  Save the entered values and continue
     */
    private fun onNextClicked(view: View?) {
        saveAndContinue()

    }

    /** 1️⃣ Is every field non-empty? */
    private fun areAllFieldsFilled(): Boolean =
        dataCenterView.text.toString().isNotEmpty() &&
                workflowTypeView.text.toString().isNotEmpty() &&
                clientIdView.text.toString().isNotEmpty() &&
                clientSecretView.text.toString().isNotEmpty()

    /** 2️⃣ Update the Next action view's isEnabled property; null falls back to the field check */
    private fun setNextEnabled(enabled: Boolean? = null) {
        // An explicit value wins; null recomputes from the fields. Does nothing until the menu's
        // action view exists.
        nextMenuItem?.actionView
            ?.run { isEnabled = enabled ?: areAllFieldsFilled() }
    }


    /**
     *  Save the credentials and call validate
     */
    private fun saveAndContinue() {
        // Dropdown labels are turned back into codes before being compared with the view model's
        // stored values.
        val dc = labelToDataCenter(dataCenterView.text.toString())
        val wt = workflowLabelToType(workflowTypeView.text.toString())
        val cid = clientIdView.text.toString()
        val csec = clientSecretView.text.toString()

        // Validation runs when a credential field was edited or the region changed; the preview
        // then opens from the observer on state 2. Example: only the workflow type changed and the
        // mask is untouched, so it goes straight to the else branch and the mask text is never
        // sent.
        if (credentialsChanged || dc != viewModel.getRegion()) {
            viewModel.validateToken(dc, wt, cid, csec)
        } else {
            // Both branches open the preview; the only difference is that a changed type is stored
            // first.
            if (wt != viewModel.getWorkflowType()) {
                viewModel.setWorkflowType(wt)
                openPreviewFragment()
            } else {
                openPreviewFragment()
            }
        }
    }

    private fun clearCredentialPlaceholders() {
        // Without a token the fields hold only user input, so nothing is cleared.
        if (!viewModel.hasToken()) return
        // Only an exact twenty-asterisk text is cleared; a mask the user has partly edited is left
        // as it is.
        if (clientIdView.text.toString() == "*".repeat(20)) clientIdView.text = ""
        if (clientSecretView.text.toString() == "*".repeat(20)) clientSecretView.text = ""
    }

    private fun showClientIdDescription() {
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.Jumio_Client_ID_Description)
            .setPositiveButton(R.string.Dismiss, null)
            .show()
    }

    private fun openPreviewFragment() {
        // The keyboard is hidden and focus dropped before the preview covers this view.
        UIDeviceHelper.hideKeyboard(requireActivity())
        rootView.clearFocus()
        // Data is loaded on the shared view model before the preview fragment receives it.
        viewModel.loadInitialData()
        val fragment = ActionPreviewFragment.newInstance(this.viewModel)
        // add rather than replace keeps this fragment under the preview. The tag matches the
        // lookup in onViewCreated, and the back-stack entry lets Back return to this form.
        parentFragmentManager
            .beginTransaction()
            .add(R.id.fragment_container, fragment, "ActionPreviewFragment")
            .addToBackStack(null)
            .commit()
    }

    fun getViewModel(): JumioIntegrationViewModel = viewModel

    /**
     * Must be called before the view is created; newInstance does this.
     */
    fun setViewModel(viewModel: JumioIntegrationViewModel) {
        this.viewModel = viewModel
    }

}
